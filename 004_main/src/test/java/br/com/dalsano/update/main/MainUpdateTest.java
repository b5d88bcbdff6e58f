/*
 * Runs MainUpdate in a child JVM against the server started by ApoioProgramas.iniciar and checks
 * the installed fonts and versioning.json. It also checks that a second run with versioning.json
 * present gets an empty download list. apply_Updates is also called directly to check that a wrong
 * or absent handshake is refused.
 */
package br.com.dalsano.update.main;

import static br.com.dalsano.testes.ApoioProgramas.ROOT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;

/** LiveUpdate como o LiveService o roda, contra o site_storage do stand-in. */
public class MainUpdateTest {

    @Test
    public void aplicaOsPacotesListadosEGravaVersioning() throws Exception {
        ApoioProgramas.iniciar(false);
        File dir = new File("target/p4");
        Path fonte = Path.of(ROOT, "fonts", "DejaVuSansMono.ttf"), negrito = Path.of(ROOT, "fonts", "DejaVuSansMono_Bold.ttf");
        // Deleting versioning.json and both fonts makes the server list every package and proves
        // the run writes them again.
        Files.deleteIfExists(Path.of(ROOT, "versioning.json"));
        Files.deleteIfExists(fonte);
        Files.deleteIfExists(negrito);

        ApoioProgramas.rodar(MainUpdate.class, dir);

        // Installed fonts must match the system DejaVu files byte for byte; the bold file is named
        // with an underscore here and a hyphen in the system folder.
        assertArrayEquals(Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")), Files.readAllBytes(fonte));
        assertArrayEquals(Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf")), Files.readAllBytes(negrito));
        // The downloaded zips must be gone from the fonts folder after extraction.
        assertEquals(0, new File(ROOT, "fonts").list((d, n) -> n.endsWith(".zip")).length, "os zips baixados sao apagados");
        String versioning = Files.readString(Path.of(ROOT, "versioning.json"));
        assertTrue(versioning.contains("{\"pacote\":\"fonte_pdf\",\"versao\":1}") && versioning.contains("fonte_pdf_negrito"), versioning);

        // com o versioning.json o servidor nao lista de novo o que o cliente ja tem
        ApoioProgramas.rodar(MainUpdate.class, dir);
        // Only the last server reply in the log is checked, since the log also holds the first
        // run's reply.
        String log = Files.readString(Path.of("target/p4/log/logLiveUpdate.log"));
        assertTrue(log.substring(log.lastIndexOf("Retorno servidor")).contains("\"files_download\":[]"), log);
    }

    @Test
    public void recusaHandshakeErrado() throws Exception {
        // The handshake is hashed from a string holding CNPJ 99999999000199, while apply_Updates
        // gets 11222333000181, so the hashes differ.
        JsonObject lista = Json.createObjectBuilder().add("result", "+").add("md5_handshake", MainUpdate.getMD5("1live_update_pdv99999999000199"))
                .add("files_download", Json.createArrayBuilder().add(Json.createObjectBuilder().add("dest", "3")
                        .add("url", "http://127.0.0.1:8088/site_storage/atualizacoes/fonte_pdf_1.zip").add("descr", "Fonte")))
                .build();
        JsonObject r = MainUpdate.apply_Updates(lista, "11222333000181");
        assertEquals("-", r.getString("result"));
        assertEquals("MD-5 enviado pelo server diferente do MD-5 calculado pelo client", r.getString("msg"));
        // With md5_handshake removed, the message instead refers to the missing hand shake.
        r = MainUpdate.apply_Updates(Json.createObjectBuilder(lista).remove("md5_handshake").build(), "11222333000181");
        assertTrue(r.getString("msg").contains("hand shake"));
    }
}
