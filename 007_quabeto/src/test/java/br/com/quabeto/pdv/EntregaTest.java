package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.beans.BeanCustomerDelivery;
import br.com.quabeto.pdv.beans.BeanProduct;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Delivery: F12 ou a leitura do cfg_dlry_gtin_ean; destinatario pelo telefone (FAT_049), endereco pelo CEP
 * (CFG_016), distancia pelo geocodificador (url_api_gps) e taxa pelas faixas da filial (configs_delivery); o item
 * da taxa entra na venda e o DANFE da NFC-e traz o bloco do delivery; convenio com isentar_delivery zera a taxa; F10 Delivery CENTER abre a pagina do servidor.
 * Filial em -23.5489,-46.6388; faixas 0-2000 m R$ 5, 2001-5000 R$ 8, 5001-10000 R$ 12.
 */
public class EntregaTest {

	static Stage pdv;

	@BeforeAll
	static void abrirPdv() throws Exception {
		pdv = abrir();
		// Distances come from the geocoder at url_api_gps. Without it no fee band can be computed.
		assertNotNull(ConfigurationApp.getInstance().getConfigFile().getProperty("url_api_gps"),
				"app_configs.cfg sem url_api_gps (o geocodificador do stand-in): refazer /quabeto/app com stubs/layout.sh");
	}

	@Test
	void entregaPorCepPorTelefoneEConvenioIsento() throws Exception {
		novaVenda(pdv, 1);
		adicionarItem(pdv, "7891000001011");

		// lendo o codigo de barras do delivery: destinatario novo, endereco pelo CEP, 1a faixa (~600 m)
		ler(pdv, ConfigurationApp.getInstance().getJsonCompany().getString("cfg_dlry_gtin_ean"));
		Stage tela = esperarTela("Informações do DELIVERY", 5000);
		digitar(campo(tela, "Ex: 999912345"), "11944443333");
		digitar(campo(tela, "Ex: ANA CLARA"), "CLIENTE DE BALCAO");
		buscar(campo(tela, "Ex: 85800123"), "01001000");
		esperar(() -> texto(tela, "PRACA DA SE"), 5000);
		digitar(campo(tela, "Ex: 10"), "50");
		BeanCustomerDelivery entrega = calcularEConfirmar(tela, "R$: 5.00");
		assertEquals("01001000", entrega.getCEP());
		// About 600 m falls in the first band, 0-2000 m, at R$ 5.
		assertTrue(entrega.getDistancia() > 0 && entrega.getDistancia() <= 2000, "distancia " + entrega.getDistancia());
		assertEquals(5.0, taxaNaVenda(), 0.001);

		// F12 de novo: destinatario cadastrado achado pelo telefone, 3a faixa (~6 km); a taxa anterior sai da venda
		soltar(pdv, KeyCode.F12);
		Stage tela2 = esperarTela("Informações do DELIVERY", 5000);
		clicar(botao(tela2, "Limpar dados"));
		buscar(campo(tela2, "Ex: 999912345"), "11912345678");
		esperar(() -> texto(tela2, "AVENIDA BRIGADEIRO FARIA LIMA"), 5000);
		entrega = calcularEConfirmar(tela2, "R$: 12.00");
		assertEquals("JOAO CARLOS PEREIRA", entrega.getNome());
		assertEquals("250", entrega.getLogradouroNumero());
		assertEquals(12.0, taxaNaVenda(), 0.001);
		// One product plus one fee item: the R$ 5 item was replaced by the R$ 12 one, not added.
		assertEquals(2, naFx(() -> ControllerDataPDV.getInstance().getListProductsPDV().size()));

		// a NFC-e emitida: o DANFE traz a pagina do delivery
		String danfe;
		try (PDDocument pdf = PDDocument.load(emitirNfce(pdv))) {
			danfe = new PDFTextStripper().getText(pdf);
		}
		assertTrue(danfe.contains("INFORMAÇÕES DO DELIVERY") && danfe.contains("JOAO CARLOS PEREIRA")
				&& danfe.contains("AVENIDA BRIGADEIRO FARIA LIMA , 250") && danfe.contains("CEP...: 04538133"), danfe);

		// convenio que isenta a entrega (antes do delivery): a tela vem com CEP e numero do cliente; taxa zero, sem item
		novaVenda(pdv, 0);
		adicionarItem(pdv, "7891000001011");
		// The client comes before delivery, so the window opens with the client's CEP and number
		// filled in.
		cliente(pdv, "52998224725", "METALURGICA");
		soltar(pdv, KeyCode.F12);
		Stage tela3 = esperarTela("Informações do DELIVERY", 5000);
		TextField cep = campo(tela3, "Ex: 85800123");
		assertEquals("01310100", naFx(cep::getText));
		clicar(primeiro(tela3, Button.class, b -> "Procurar".equals(b.getText())));
		esperar(() -> texto(tela3, "AVENIDA PAULISTA"), 5000);
		clicar(botao(tela3, "Calcular taxa"));
		esperar(() -> taxaNaTela(tela3).startsWith("R$: 0.00"), 5000);
		soltar(tela3, KeyCode.F4);
		esperar(() -> !tela3.isShowing(), 5000);
		entrega = naFx(() -> ControllerDataPDV.getInstance().getBeanCustomerDelivery());
		// More than 2000 m would normally cost R$ 8, but isentar_delivery zeroes it and no fee
		// item is added.
		assertTrue(entrega.getDistancia() > 2000, "2a faixa, que o convenio isenta: " + entrega.getDistancia());
		assertEquals(0.0, entrega.getValorTaxa());
		assertFalse(naFx(() -> ControllerDataPDV.getInstance().isItemDeliveryAdded()));

		// F10 Delivery CENTER: a pagina do servidor, com a sessao do caixa
		opcao(pdv, "Delivery CENTER");
		Stage central = esperarTela("Delivery Center", 5000);
		WebView web = primeiro(central, WebView.class, w -> true);
		esperar(() -> web.getEngine().getDocument() != null
				&& web.getEngine().getDocument().getDocumentElement().getTextContent().contains("Delivery Center - filial 1"), 10000);
		naFx(() -> {
			central.close();
			return null;
		});
	}

	static TextField campo(Stage tela, String dica) throws Exception {
		return primeiro(tela, TextField.class, t -> dica.equals(t.getPromptText()));
	}

	static void buscar(TextField campo, String valor) throws Exception {
		digitar(campo, valor);
		soltar(campo, KeyCode.ENTER);
	}

	static boolean texto(Stage tela, String valor) throws Exception {
		return !achar(tela, TextField.class, t -> valor.equals(t.getText())).isEmpty();
	}

	static String taxaNaTela(Stage tela) throws Exception {
		return primeiro(tela, Label.class, l -> "Label_Bold".equals(l.getId())).getText();
	}

	/** Calcular taxa, conferir a taxa e a distancia mostradas, OK (F4) e "Adicionar item" para o item da taxa. */
	static BeanCustomerDelivery calcularEConfirmar(Stage tela, String taxa) throws Exception {
		clicar(botao(tela, "Calcular taxa"));
		esperar(() -> taxaNaTela(tela).startsWith(taxa), 5000);
		soltar(tela, KeyCode.F4);
		// The fee item is the product whose id is cfg_dlry_id_est120 in the company data.
		int idTaxa = ConfigurationApp.getInstance().getJsonCompany().getInt("cfg_dlry_id_est120");
		esperar(() -> !tela.isShowing() && ControllerDataPDV.getInstance().getBeanProductSelected() != null
				&& ControllerDataPDV.getInstance().getBeanProductSelected().getId_est120() == idTaxa, 10000);
		// Confirming the fee item relies on the sale's current item count.
		confirmarItem(pdv, naFx(() -> ControllerDataPDV.getInstance().getListProductsPDV().size()));
		return naFx(() -> ControllerDataPDV.getInstance().getBeanCustomerDelivery());
	}

	static double taxaNaVenda() throws Exception {
		int idTaxa = ConfigurationApp.getInstance().getJsonCompany().getInt("cfg_dlry_id_est120");
		BeanProduct item = naFx(() -> ControllerDataPDV.getInstance().getProductById(idTaxa));
		// The fee in the sale is unit price times quantity.
		return item.getValueForSaleUnit() * item.getQtdeSale();
	}
}
