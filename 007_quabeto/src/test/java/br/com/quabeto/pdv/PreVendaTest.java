package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/**
 * Pre-venda: modo "Pré-venda" + F4 salva (save_pre_sale.php) e mostra o numero; F11 lista (list_pre_sale.php) e
 * carrega (get_json_pre_sale.php) itens, cliente e delivery; com cfg_conferencia_pre = 1 a NFC-e so recebe a
 * pre-venda conferida item a item pelo codigo de barras; F10 "REMOVER essa pré-venda" pede ao gestor (CFG_017 e
 * CFG_018 do processo 3) e, aprovada a remocao, ela some da lista.
 */
public class PreVendaTest {

	static final String NENHUMA = "Nenhuma pré-venda em aberto localizada com os filtros informados";

	static Stage pdv;

	@BeforeAll
	static void abrirPdv() throws Exception {
		pdv = abrir();
	}

	@Test
	void salvarCarregarConferirERemoverPreVenda() throws Exception {
		ControllerDataPDV venda = ControllerDataPDV.getInstance();
		novaVenda(pdv, 0);
		cliente(pdv, "16899535009", "PREFEITURA");
		adicionarItem(pdv, "7891000001011");
		adicionarItem(pdv, "7891000001080");
		soltar(pdv, KeyCode.F12);
		Stage entrega = esperarTela("Informações do DELIVERY", 5000);
		TextField fone = primeiro(entrega, TextField.class, t -> "Ex: 999912345".equals(t.getPromptText()));
		digitar(fone, "11912345678");
		soltar(fone, KeyCode.ENTER);
		esperar(() -> !achar(entrega, TextField.class, t -> "250".equals(t.getText())).isEmpty(), 5000);
		clicar(botao(entrega, "Calcular taxa"));
		esperar(() -> !achar(entrega, Label.class, l -> l.getText() != null && l.getText().startsWith("R$: 12.00")).isEmpty(), 5000);
		soltar(entrega, KeyCode.F4);
		// The delivery window must be closed and a product selected before confirmarItem runs.
		// After the save and load below, the sale is expected to hold 3 items.
		esperar(() -> !entrega.isShowing() && venda.getBeanProductSelected() != null, 10000);
		confirmarItem(pdv, 2);
		// The total is captured before saving so the loaded pre-sale can be checked against it to
		// within 0.001.
		double total = naFx(() -> venda.getLiquidSumSale().doubleValue());

		// F4, pagamento e F4: salva e mostra o numero; F11 acha pelo numero e carrega itens, cliente (com o convenio) e delivery
		String numero = salvar();
		carregar(numero);
		// Loading finishes asynchronously, so the checks below wait until the sale carries the
		// saved number.
		esperar(() -> venda.getId_pre_sale().equals(numero), 10000);
		assertEquals(3, venda.getListProductsPDV().size());
		assertEquals(total, venda.getLiquidSumSale().doubleValue(), 0.001);
		assertEquals("JOAO CARLOS PEREIRA", venda.getCustomerSelected().getName_Customer());
		assertEquals("PREFEITURA MUNICIPAL", venda.getCustomerSelected().getSelectedAccord().getFantasia());
		assertEquals("04538133", venda.getBeanCustomerDelivery().getCEP());
		assertEquals(12.0, venda.getBeanCustomerDelivery().getValorTaxa());

		// F10 REMOVER: pedido ao gestor, que aprova na pagina de liberacoes; a pre-venda sai da lista
		opcao(pdv, "REMOVER essa pré-venda definitivamente");
		Stage remover = esperarTela("Remover uma pré-venda -" + numero, 5000);
		ComboBox<?> gestores = primeiro(remover, ComboBox.class, c -> true);
		naFx(() -> {
			gestores.getSelectionModel().select(0);
			return null;
		});
		assertEquals("GERENTE EXEMPLO", naFx(() -> gestores.getValue().toString()));
		digitar(primeiro(remover, TextField.class, t -> true), "Cliente desistiu da compra");
		soltar(remover, KeyCode.F4);
		assertTrue(esperarMensagem(10000).contains("remoção da pré-venda " + numero));
		// Asking for removal clears the current sale (no items, empty pre-sale id) but does not
		// delete the pre-sale.
		esperar(() -> venda.getListProductsPDV().isEmpty() && venda.getId_pre_sale().isEmpty(), 5000);
		// Before the manager approves, the search still finds the pre-sale, so the alert label is
		// "".
		assertEquals("", fecharLista(listar(numero)), "so o gestor remove");

		aprovarRemocao(numero);
		assertEquals(NENHUMA, fecharLista(listar(numero)));

		// outra pre-venda; na NFC-e com conferencia, ela so entra depois de cada item lido pelo codigo de barras,
		// e emitida a NFC-e, sai do armazenamento (remove_pre_sale.php)
		novaVenda(pdv, 0);
		adicionarItem(pdv, "7891000001011");
		adicionarItem(pdv, "7891000001080");
		String outra = salvar();
		JsonObject empresa = ConfigurationApp.getInstance().getJsonCompany();
		// Only the in-memory company JSON is changed. The finally block puts the original object
		// back so later steps and tests see the normal setting.
		ConfigurationApp.getInstance().setJsonCompanyLoaded(Json.createObjectBuilder(empresa).add("cfg_conferencia_pre", 1).build());
		try {
			novaVenda(pdv, 1);
			carregar(outra);
			Stage conferencia = esperarTela("CONFERÊNCIA dos itens", 10000);
			TextField codigo = primeiro(conferencia, TextField.class, t -> true);
			// A code that is refused leaves the sale empty: nothing is loaded until the conference
			// accepts every item.
			digitar(codigo, "7891000001059");
			soltar(codigo, KeyCode.ENTER);
			assertTrue(esperarMensagem(5000).contains("GTIN/EAN inexistente"));
			assertTrue(venda.getListProductsPDV().isEmpty());
			for (String ean : new String[] { "7891000001011", "7891000001080" }) {
				digitar(codigo, ean);
				soltar(codigo, KeyCode.ENTER);
			}
			// Only after both items have been read does the conference window close and the sale
			// take the pre-sale number.
			esperar(() -> !conferencia.isShowing() && venda.getId_pre_sale().equals(outra), 5000);
			assertEquals(2, venda.getListProductsPDV().size());
		} finally {
			ConfigurationApp.getInstance().setJsonCompanyLoaded(empresa);
		}
		emitirNfce(pdv);
		// Emitting the NFC-e removes the pre-sale from storage, so searching for it finds nothing.
		assertEquals(NENHUMA, fecharLista(listar(outra)));
	}

	/** F4, pagamento e F4: a pre-venda salva mostra o numero (F4 fecha) e a venda recomeca. */
	static String salvar() throws Exception {
		pagarEmDinheiro(pdv);
		Stage salva = esperarTela("Pré-venda salva com sucesso", 15000);
		TextField campoNumero = primeiro(salva, TextField.class, t -> true);
		String numero = naFx(campoNumero::getText);
		// The saved number is exactly 8 digits.
		assertTrue(numero.matches("\\d{8}"), numero);
		soltar(salva, KeyCode.F4);
		ControllerDataPDV venda = ControllerDataPDV.getInstance();
		// Wait for the confirmation window to close and the sale to reset (no items, no customer),
		// so the caller starts from an empty sale.
		esperar(() -> !salva.isShowing() && venda.getListProductsPDV().isEmpty() && venda.getCustomerSelected() == null, 5000);
		return numero;
	}

	/** F11 e busca pelo numero; ENTER na pre-venda achada a carrega. */
	static void carregar(String numero) throws Exception {
		TableView<?> tabela = primeiro(listar(numero), TableView.class, t -> true);
		// ENTER loads only the selected row, so wait until the search has selected one.
		esperar(() -> naFx(() -> tabela.getSelectionModel().getSelectedItem() != null), 5000);
		soltar(tabela, KeyCode.ENTER);
	}

	/** F11 e busca pelo numero: a tela com a pre-venda achada ou com o aviso de nenhuma. */
	static Stage listar(String numero) throws Exception {
		soltar(pdv, KeyCode.F11);
		Stage lista = esperarTela("Localizar uma pré-venda", 5000);
		TextField campo = primeiro(lista, TextField.class, t -> true);
		digitar(campo, numero);
		soltar(campo, KeyCode.ENTER);
		TableView<?> tabela = primeiro(lista, TableView.class, t -> true);
		Label aviso = primeiro(lista, Label.class, l -> "labelDefault_Alert".equals(l.getId()));
		// Either outcome ends the wait: exactly one row found, or the alert starting "Nenhuma".
		// The caller tells them apart through fecharLista.
		esperar(() -> naFx(() -> tabela.getItems().size() == 1 || aviso.getText().startsWith("Nenhuma")), 10000);
		return lista;
	}

	/** ESC fecha a lista; devolve o aviso mostrado ("" quando a pre-venda foi achada). */
	static String fecharLista(Stage lista) throws Exception {
		// The alert is read before ESC, because the lookup needs the window's scene while it is
		// still showing.
		String aviso = naFx(() -> ((Label) lista.getScene().lookup("#labelDefault_Alert")).getText());
		soltar(lista, KeyCode.ESCAPE);
		esperar(() -> !lista.isShowing(), 5000);
		return aviso;
	}

	/** O gestor aprova, na pagina de liberacoes do servidor, o pedido de remocao da pre-venda. */
	static void aprovarRemocao(String numero) throws Exception {
		String pagina = ConfigurationApp.getInstance().getConfigFile().getProperty("url_app") + "/001_Session/Liberacoes";
		String html = new String(new URL(pagina).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The number and its id_cfg132 input must sit on the same line of the HTML, because "."
		// does not match line breaks here. The lazy .*? takes the first id after the number.
		Matcher m = Pattern.compile("<td>" + numero + "<br>.*?name=\"id_cfg132\" value=\"(\\d+)\"").matcher(html);
		assertTrue(m.find(), html);
		HttpURLConnection c = (HttpURLConnection) new URL(pagina).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		// The form body is not URL-encoded. It works because every value is digits or a plain
		// word.
		c.getOutputStream().write(("id_cfg132=" + m.group(1) + "&cpf=98765432100&senha=4321&acao=aprovar").getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("APROVADA"));
	}
}
