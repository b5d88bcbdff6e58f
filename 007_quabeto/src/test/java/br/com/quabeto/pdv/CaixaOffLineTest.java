/*
 * Opens and closes the daily cashier while the PDV runs in contingency. One online NFC-e sale is
 * made first; then the PDV is entered again off-line, and the cashier is opened with 150 and
 * closed with 150. While it is open, the checks read the local index JSON. After closing, the
 * index must be gone and a closing JSON must be waiting for submission.
 */
package br.com.quabeto.pdv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.stage.Stage;

/** Em contingencia QuabeTo: abrir e fechar o caixa diario off-line (arquivos em live_configs e json_submit). */
public class CaixaOffLineTest {

    @BeforeAll
    static void preparar() throws Exception {
        PdvOffLine.prepararMaquina();
    }

    @AfterAll
    static void limpar() throws Exception {
        // Runs even when the test fails, so no off-line cashier is left open for later test
        // classes.
        PdvOffLine.naoDeixarCaixaOffLineAberto();
    }

    static JsonObject ler(Path p) throws Exception {
        // Reads the whole file and parses it as one JSON object.
        return Json.createReader(new StringReader(Files.readString(p))).readObject();
    }

    @Test
    public void abreEFechaOCaixaOffLine() throws Exception {
        // o cabecalho do caixa on-line (infodaily_cashier.json) vem da ultima NFC-e on-line
        Stage pdv = PdvLogado.entrar();
        PdvOffLine.venderNfce(pdv, "7891000001011");
        pdv = PdvOffLine.reentrarEmContingencia(pdv);

        assertEquals("Caixa diário aberto com sucesso | O caixa diário foi aberto com sucesso", PdvOffLine.abrirCaixaOffLine(pdv, 150));
        // The open cashier is stored under key "1" of the index file.
        JsonObject aberto = ler(PdvOffLine.CONFIGS.resolve("local_index_dailycashier.json")).getJsonObject("1");
        assertEquals("150.00", aberto.getString("valor_ab"));
        assertEquals("1001", aberto.getString("last_id_fin131"));
        String idCaixa = aberto.getString("id_fin131");
        // The cashier id is kept because the closing file is named after it and must carry the
        // same id.
        assertTrue(idCaixa.startsWith("1.1001."), idCaixa);

        assertEquals("Caixa diário fechado com sucesso | O caixa diário foi fechado com sucesso", PdvOffLine.fecharCaixaOffLine(pdv, 150));
        assertFalse(Files.exists(PdvOffLine.CONFIGS.resolve("local_index_dailycashier.json")));
        // The closing file's name is built from the id read while the cashier was open.
        JsonObject fechado = ler(Path.of("/quabeto/app/json_submit/daily_" + idCaixa + ".json"));
        assertEquals("05_fech_cx_diario", fechado.getString("tipo_json"));
        assertEquals(idCaixa, fechado.getJsonObject("abertura").getString("id_fin131"));
        JsonObject mapa = fechado.getJsonObject("fechamento").getJsonObject("values").getJsonObject("mapa_1");
        assertEquals(1, mapa.getInt("id_fin134"));
        assertEquals("150.00", mapa.getString("value"));
    }
}
