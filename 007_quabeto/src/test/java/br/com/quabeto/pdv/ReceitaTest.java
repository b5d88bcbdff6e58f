package br.com.quabeto.pdv;

import static br.com.quabeto.pdv.FxTestes.*;
import static br.com.quabeto.pdv.PdvCaixa.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.quabeto.pdv.controller.ControllerDataPDV;
import br.com.quabeto.pdv.engines.ConfigurationApp;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * F10 "Vincular IMAGENS/PDF": a pagina site_storage/scripts/protocol/index.php recebe a receita e da um protocolo
 * de 8 numeros; o PDV o valida (validate_protocol.php) e o guarda na venda, e ele vai no JSON da NFC-e (prot_receita). Protocolo que nao
 * tem 8 numeros e recusado no PDV; o que o servidor nao conhece, pelo servidor.
 */
public class ReceitaTest {

	static Stage pdv;

	@BeforeAll
	static void abrirPdv() throws Exception {
		pdv = abrir();
	}

	@Test
	void protocoloDaReceitaVinculadoAVenda() throws Exception {
		novaVenda(pdv, 1);
		opcao(pdv, "Vincular IMAGENS/PDF da receita médica nessa venda");
		Stage tela = esperarTela("Informe o protocolo da imagem a vincular", 5000);
		TextField protocolo = primeiro(tela, TextField.class, t -> true);

		// Seven digits are refused by the PDV itself with the 8-digit message.
		digitar(protocolo, "1234567");
		soltar(protocolo, KeyCode.ENTER);
		assertTrue(esperarMensagem(5000).contains("8(oito) números"));

		// a pagina de envio abre no navegador embutido
		clicar(primeiro(tela, Hyperlink.class, h -> h.getText().startsWith("Criar um novo protocolo")));
		Stage pagina = esperarTela("Vincular uma imagem/pdf/zip", 5000);
		WebView web = primeiro(pagina, WebView.class, w -> true);
		// Exactly one form in the loaded document means the upload page has rendered. Its location
		// is then reused for a direct POST.
		esperar(() -> naFx(() -> web.getEngine().getDocument() != null
				&& web.getEngine().getDocument().getElementsByTagName("form").getLength() == 1), 10000);
		String url = naFx(() -> web.getEngine().getLocation());
		// The embedded page is closed, and the upload goes over plain HTTP instead.
		naFx(() -> {
			pagina.close();
			return null;
		});

		// o cliente envia a imagem da receita por essa pagina (ou pelo link copiado) e recebe o protocolo
		String gerado = enviarReceita(url);
		assertEquals(8, gerado.length());

		// Eight digits pass the local check, but the server does not know the protocol, so the
		// sale's protocol stays "".
		digitar(protocolo, "00000001");
		soltar(protocolo, KeyCode.ENTER);
		assertTrue(esperarMensagem(5000).contains("inexistente"));
		assertEquals("", ControllerDataPDV.getInstance().getProtocol_Prescription());

		digitar(protocolo, gerado);
		soltar(protocolo, KeyCode.ENTER);
		assertTrue(esperarMensagem(5000).contains("vinculado com sucesso"));
		esperar(() -> !tela.isShowing(), 5000);
		assertEquals(gerado, ControllerDataPDV.getInstance().getProtocol_Prescription());

		// o protocolo vai no JSON da nota (json_submit/NFe<chave>.json)
		adicionarItem(pdv, "7891000001011");
		File danfe = emitirNfce(pdv);
		// The JSON sent for the note has the DANFE file name with .pdf replaced by .json.
		String nota = Files.readString(Path.of("/quabeto/app/json_submit", danfe.getName().replace(".pdf", ".json")));
		assertTrue(nota.contains("\"prot_receita\":\"" + gerado + "\""), nota);
	}

	/** POST multipart na pagina de envio, como o navegador faz, com uma imagem; devolve o protocolo mostrado. */
	static String enviarReceita(String url) throws Exception {
		// No separator is added between site_storage and the path, so site_storage must end with
		// "/".
		assertTrue(url.startsWith(ConfigurationApp.getInstance().getJsonCompany().getString("site_storage") + "scripts/protocol/index.php"));
		// nanoTime keeps the boundary from occurring inside the body.
		String limite = "----receita" + System.nanoTime();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"arquivos\"; filename=\"receita.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// Only the 8-byte PNG signature is sent, with no image data after it.
		corpo.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// The closing boundary ends with "--", as multipart requires.
		corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
		c.getOutputStream().write(corpo.toByteArray());
		String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The protocol is read from the element with id "protocolo". The caller checks that it has
		// 8 characters.
		Matcher m = Pattern.compile("id=\"protocolo\">(\\d+)<").matcher(html);
		assertTrue(m.find(), html);
		return m.group(1);
	}
}
