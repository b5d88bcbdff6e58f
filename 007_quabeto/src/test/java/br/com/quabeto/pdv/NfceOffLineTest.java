/*
 * Emits an NFC-e while the cashier is open off-line. A first online sale, a re-entry in
 * contingency and an off-line cash opening set up the state. The second sale must then take its
 * number from seq_nfce_on_1.cfg and leave an XML, a JSON and a vault row behind. Cleanup runs
 * after all tests, so a failed assertion does not leave an off-line cashier open.
 */
package br.com.quabeto.pdv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;
import javafx.stage.Stage;

/**
 * NFC-e em contingencia QuabeTo: com o caixa off-line aberto, a nota sai com o proximo numero guardado pelo proprio PDV
 * (seq_nfce_on_<serie>.cfg), vai para xml_submit/json_submit e para o cofre, sem o servidor.
 */
public class NfceOffLineTest {

    static final Path XML = Path.of("/quabeto/app/xml_submit");

    @BeforeAll
    static void preparar() throws Exception {
        PdvOffLine.prepararMaquina();
    }

    @AfterAll
    static void limpar() throws Exception {
        PdvOffLine.naoDeixarCaixaOffLineAberto();
    }

    @Test
    public void emiteNfceComONumeroSeguinteDoPdv() throws Exception {
        Stage pdv = PdvLogado.entrar();
        PdvOffLine.venderNfce(pdv, "7891000001011");
        pdv = PdvOffLine.reentrarEmContingencia(pdv);
        PdvOffLine.abrirCaixaOffLine(pdv, 50);
        // replaceAll swaps the matched text for the id_fin131 value. Since "." does not cross line
        // breaks, this yields only the id when the JSON sits on one line.
        String idCaixa = Files.readString(PdvOffLine.CONFIGS.resolve("local_index_dailycashier.json")).replaceAll(".*\"id_fin131\":\"([^\"]+)\".*", "$1");

        Path seq = PdvOffLine.CONFIGS.resolve("seq_nfce_on_1.cfg");
        int numero = Integer.parseInt(Files.readString(seq).trim());
        // Names in xml_submit before the sale, so the new file can be told apart from earlier
        // notes.
        Set<String> antes = new HashSet<>(List.of(XML.toFile().list()));
        PdvOffLine.venderNfce(pdv, "7891000001080");

        assertEquals(String.valueOf(numero + 1), Files.readString(seq).trim());
        String chave = null;
        for (String f : XML.toFile().list()) {
            if (f.endsWith(".xml") && !antes.contains(f)) {
                chave = f.substring(0, f.length() - 4);
            }
        }
        assertNotNull(chave, "XML da NFC-e off-line em xml_submit");
        // The key keeps its three-letter NFe prefix, so offsets shift by three. nNF follows cUF,
        // AAMM, CNPJ, model and series (2+4+14+2+3 = 25 digits), which puts it at 28..36 here.
        assertEquals(numero, Integer.parseInt(chave.substring(28, 37)), chave);
        String proprio = Files.readString(Path.of("/quabeto/app/json_submit", chave + ".json"));
        assertTrue(proprio.contains("\"id_fin131_off\":\"" + idCaixa + "\""), proprio);
        assertEquals(0, ApoioProgramas.enviado("quabeto_xml_submit", chave), "XML guardado no cofre para o envio");

        // Closing the off-line cashier must write daily_<id_fin131>.json, using the id read right
        // after opening.
        PdvOffLine.fecharCaixaOffLine(pdv, 19.90);
        assertTrue(new File("/quabeto/app/json_submit/daily_" + idCaixa + ".json").exists());
    }
}
