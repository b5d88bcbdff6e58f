package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.Predicate;

import br.com.quabeto.components.CurrencyField_Own;
import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import br.com.quabeto.pdv.main.MainApp;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * O PDV aberto como o caixa o abre (MainApp, Login com CPF e senha, ScreenPDV), com os stand-ins no ar: servidor
 * (8088) e o H2 do LiveService (9095) com o SAFE BOX que o LiveDownloadDbPDV cria. Mais a pouca conducao que os testes
 * de pre-venda, receita e delivery usam (modo, item por codigo de barras, teclas) e a espera das telas e mensagens.
 * As acoes que podem abrir uma mensagem (showAndWait) vao por depoisNaFx, para o teste seguir e fecha-la.
 */
public class PdvCaixa {

	static final String TITULO_PDV = "PDV QUABETO";

	/** Aviso que cada nova venda repete enquanto existir err_server_sending_json.log (de outro programa): fecha e segue. */
	static final String AVISO_ALHEIO = "Último retorno de sincronia";

	public static Stage abrir() throws Exception {
		iniciarFx();
		iniciarServidor();
		iniciarCofre();
		depoisNaFx(() -> new MainApp().start(new Stage()));
		Stage login = esperarTela("Login QuabeTo", 20000);
		digitar(primeiro(login, TextField.class, t -> !(t instanceof PasswordField)), "12345678909");
		digitar(primeiro(login, PasswordField.class, t -> true), "1234");
		clicar(botao(login, "Efetuar login"));
		return esperarTela(TITULO_PDV, 30000);
	}

	/** H2 na 9095 como o LiveService o sobe; sem as tabelas do SAFE BOX, roda o LiveDownloadDbPDV -create_safe_box_db. */
	static void iniciarCofre() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 9095)) {
		} catch (Exception e) {
			org.h2.tools.Server.createTcpServer("-tcpPort", "9095", "-tcpAllowOthers", "-ifNotExists").start();
		}
		if (!new File("/quabeto/app/live_configs/company.json").exists()) {
			return; // o PDV so abre o SAFE BOX depois do primeiro login (company.json)
		}
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:9095//quabeto/app/local_db/database_safe_box", "sa", "");
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('quabeto_json_submit','quabeto_xml_submit')")) {
			rs.next();
			if (rs.getInt(1) == 2) {
				return;
			}
		}
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"br.com.dalsano.donwloadpdv.main.MainDownloadPDV", "-create_safe_box_db", "11222333000181")
				.directory(Files.createTempDirectory("safebox").toFile()).inheritIO().start().waitFor();
	}

	/** SEFAZ stand-in (stubs/sefaz) na porta 80 (as URLs on-line do INI nao tem porta), se ainda nao estiver no ar. */
	static void iniciarSefaz() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 80)) {
		} catch (Exception e) {
			br.com.quabeto.stubs.sefaz.SefazStandIn.main(new String[0]);
		}
	}

	/** F4, o total em DINHEIRO e F4: finaliza a pre-venda ou a NFC-e. */
	public static void pagarEmDinheiro(Stage pdv) throws Exception {
		double total = naFx(() -> ControllerDataPDV.getInstance().getLiquidSumSale().doubleValue());
		soltar(pdv, KeyCode.F4);
		Stage pagamento = esperarTela("Formas de pagamento", 5000);
		CurrencyField_Own dinheiro = primeiro(pagamento, CurrencyField_Own.class, c -> true);
		naFx(() -> {
			dinheiro.setAmount(total);
			return null;
		});
		soltar(pagamento, KeyCode.F4);
	}

	/** Emite a NFC-e da venda (modo NFC-e) e fecha as opcoes de envio; devolve o PDF (DANFE) gerado. */
	public static File emitirNfce(Stage pdv) throws Exception {
		iniciarSefaz();
		pagarEmDinheiro(pdv);
		Stage opcoes = esperarTela("Opção referente ao(s) PDF(s) gerado", 60000);
		File pdf = naFx(() -> new File(ConfigurationApp.getInstance().getListFilesGeneratedSale().get(0).getFileName()));
		soltar(opcoes, KeyCode.ESCAPE);
		esperar(() -> !opcoes.isShowing() && ControllerDataPDV.getInstance().getListProductsPDV().isEmpty(), 10000);
		return pdf;
	}

	/** Pre-venda (0) ou NFC-e (1) pelo radio do topo; escolher o modo inicia uma nova venda. */
	public static void modo(Stage pdv, int modo) throws Exception {
		RadioButton radio = primeiro(pdv, RadioButton.class, r -> r.getText().equals(modo == 0 ? "Pré-venda" : "NFC-e"));
		clicar(radio);
		esperar(radio::isSelected, 5000);
	}

	/** Nova venda vazia no modo dado. */
	public static void novaVenda(Stage pdv, int modo) throws Exception {
		modo(pdv, 1 - modo);
		modo(pdv, modo);
		esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().isEmpty(), 5000);
	}

	/** Codigo de barras + ENTER no topo e "Adicionar item"; espera o item entrar na fita detalhe. */
	public static void adicionarItem(Stage pdv, String ean) throws Exception {
		int antes = naFx(() -> ControllerDataPDV.getInstance().getListProductsPDV().size());
		ler(pdv, ean);
		esperar(() -> ControllerDataPDV.getInstance().getBeanProductSelected() != null, 10000);
		confirmarItem(pdv, antes);
	}

	/** O item selecionado (buscado ou vindo de outra tela) vai para a fita detalhe pelo botao "Adicionar item". */
	public static void confirmarItem(Stage pdv, int antes) throws Exception {
		clicar(botao(pdv, "Adicionar item"));
		esperar(() -> ControllerDataPDV.getInstance().getListProductsPDV().size() > antes, 10000);
	}

	/** F5: cliente pelo CPF e o convenio dado (trecho do nome), OK (F4). */
	@SuppressWarnings("unchecked")
	public static void cliente(Stage pdv, String cpf, String convenio) throws Exception {
		soltar(pdv, KeyCode.F5);
		Stage tela = esperarTela("Informar o cliente", 5000);
		TextField campo = primeiro(tela, TextField.class, t -> true);
		digitar(campo, cpf);
		soltar(campo, KeyCode.ENTER);
		ComboBox<Object> convenios = primeiro(tela, ComboBox.class, c -> true);
		esperar(() -> convenios.getItems().size() > 1, 10000);
		naFx(() -> {
			convenios.setValue(convenios.getItems().stream().filter(c -> c.toString().contains(convenio)).findFirst().get());
			return null;
		});
		soltar(tela, KeyCode.F4);
		esperar(() -> !tela.isShowing() && ControllerDataPDV.getInstance().getCustomerSelected() != null, 10000);
	}

	/** F10 e a opcao de texto dado (ENTER na linha). */
	public static void opcao(Stage pdv, String texto) throws Exception {
		soltar(pdv, KeyCode.F10);
		Stage opcoes = esperarTela("Opções gerais do PDV", 5000);
		TableView<?> lista = primeiro(opcoes, TableView.class, t -> true);
		naFx(() -> {
			for (int i = 0; i < lista.getItems().size(); i++) {
				if (texto.equals(((java.util.Map<?, ?>) lista.getItems().get(i)).get("n_name"))) lista.getSelectionModel().select(i);
			}
			return null;
		});
		soltar(lista, KeyCode.ENTER);
	}

	/** Leitura de um codigo de barras na caixa do topo (texto + ENTER). */
	public static void ler(Stage pdv, String codigo) throws Exception {
		TextField busca = naFx(() -> (TextField) pdv.getScene().lookup("#textField_Top_Search"));
		digitar(busca, codigo);
		soltar(busca, KeyCode.ENTER);
	}

	/** Solta uma tecla num componente ou na tela (os campos e telas do PDV escutam KEY_RELEASED). */
	public static void soltar(Node alvo, KeyCode k) {
		depoisNaFx(() -> Event.fireEvent(alvo, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", k, false, false, false, false)));
	}

	public static void soltar(Stage tela, KeyCode k) {
		soltar(tela.getScene().getRoot(), k);
	}

	public static void clicar(javafx.scene.control.ButtonBase b) {
		depoisNaFx(b::fire);
	}

	public static void digitar(TextInputControl campo, String texto) throws Exception {
		naFx(() -> {
			campo.setText(texto);
			return null;
		});
	}

	public interface Condicao {
		boolean ok() throws Exception;
	}

	/** Espera a condicao (avaliada na thread do teste); fecha o aviso alheio e falha com o texto de qualquer outra mensagem do PDV. */
	public static void esperar(Condicao c, long ms) throws Exception {
		long fim = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			String msg = mensagemAberta();
			if (msg != null) {
				throw new AssertionError("Mensagem inesperada do PDV: " + msg);
			}
			if (System.currentTimeMillis() > fim) {
				throw new AssertionError("Condicao esperada nao ocorreu");
			}
			Thread.sleep(100);
		}
	}

	/** Espera a tela de titulo dado; fecha o aviso alheio e falha com o texto de qualquer outra mensagem. */
	public static Stage esperarTela(String titulo, long ms) throws Exception {
		Predicate<Stage> tela = w -> w.getTitle() != null && w.getTitle().startsWith(titulo);
		esperar(() -> naFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing() && tela.test((Stage) w))), ms);
		return esperarJanela(tela, 1000);
	}

	/** Espera a proxima mensagem do PDV (fora o aviso alheio), devolve cabecalho | texto e a fecha. */
	public static String esperarMensagem(long ms) throws Exception {
		long fim = System.currentTimeMillis() + ms;
		while (true) {
			String msg = fecharMensagem(Math.max(100, fim - System.currentTimeMillis()));
			if (!msg.startsWith(AVISO_ALHEIO)) {
				return msg;
			}
		}
	}

	/** Texto de uma mensagem aberta (fechando-a), ou null; o aviso alheio e fechado sem contar. */
	static String mensagemAberta() throws Exception {
		boolean aberta = naFx(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane));
		if (!aberta) {
			return null;
		}
		String msg = fecharMensagem(1000);
		return msg.startsWith(AVISO_ALHEIO) ? null : msg;
	}
}
