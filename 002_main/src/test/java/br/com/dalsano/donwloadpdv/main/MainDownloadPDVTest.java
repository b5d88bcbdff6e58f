/*
 * Runs MainDownloadPDV in a child JVM through ApoioProgramas and checks what it leaves under ROOT:
 * a new database on the H2 server at port 9095, the certificate file, and entries in
 * app_configs.cfg. The first test deletes the certificate and statistics.cfg beforehand so the run
 * must write both. It then runs a second time to show that an already processed database URL is
 * not rebuilt. The second test checks that the safe-box database is refused for a CNPJ other than
 * ApoioProgramas.CNPJ and created for that one.
 */
package br.com.dalsano.donwloadpdv.main;

import static br.com.dalsano.testes.ApoioProgramas.ROOT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;

/** LiveDownloadDbPDV como o LiveService o roda, contra o stand-in do servidor e o H2 na 9095. */
public class MainDownloadPDVTest {

    /**
     * Reads app_configs.cfg again on each call, because the child process rewrites it between
     * reads.
     */
    static Properties config() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(ROOT + "/app_configs.cfg")) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void baixaBaseOffLineECertificado() throws Exception {
        ApoioProgramas.iniciar(true);
        File dir = new File("target/p3");
        Path pfx = Path.of(ROOT, "certificate", "certificado.pfx");
        // Original bytes are kept to compare with the downloaded file and to put back if the run
        // does not write it.
        byte[] original = Files.readAllBytes(pfx);
        // URL before the run, to prove the run switches to another database.
        String antes = config().getProperty("url_local_db");
        Files.deleteIfExists(Path.of(ROOT, "local_db", "statistics.cfg"));
        Files.delete(pfx);
        try {
            assertEquals(0, ApoioProgramas.rodar(MainDownloadPDV.class, dir));
            String url = config().getProperty("url_local_db");
            assertNotEquals(antes, url, "uma base nova a cada zip processado");
            // The new database name is database_pdv_ followed by digits.
            assertTrue(url.matches("jdbc:h2:tcp://127\\.0\\.0\\.1:9095//quabeto/app/local_db/database_pdv_\\d+"), url);
            try (Connection c = DriverManager.getConnection(url, "sa", "")) {
                // Follows a secondary GTIN to its product, a lot by expiry date and the tax
                // profile for id_cfg112 '5405'; the row must exist and name the product.
                ResultSet rs = c.createStatement().executeQuery("select p.\"descricao\", l.\"lote\", t.\"icms_cst\" from \"est_125_gtin_local\" g"
                        + " join \"est_120_local\" p on p.\"id_est120\" = g.\"id_est120\" join \"est_124_lotes_local\" l on l.\"id_est120\" = p.\"id_est120\""
                        + " join \"est_101_impostos_local\" t on t.\"id_est100\" = p.\"id_est100\" and t.\"id_cfg112\" = '5405'"
                        + " where g.\"id_est125\" = '7891000002018' and l.\"validade\" = '2028-06-30'");
                assertTrue(rs.next(), "o GTIN secundario leva ao produto, ao lote e ao perfil tributario");
                assertEquals("PARACETAMOL 750MG", rs.getString(1));
                // Only discount rules whose validade has not passed are counted; five are
                // expected.
                rs = c.createStatement().executeQuery("select count(*) from \"cfg_140_local\" where \"validade\" >= now()");
                rs.next();
                assertEquals(5, rs.getInt(1), "regras de desconto vigentes");
                rs = c.createStatement().executeQuery("select count(*) from \"cfg_120_profissionais_local\"");
                rs.next();
                assertEquals(4, rs.getInt(1));
            }
            // The downloaded certificate must be byte-equal to the file deleted before the run.
            assertArrayEquals(original, Files.readAllBytes(pfx), "o .pfx baixado e o do servidor");
            assertEquals("certificado.pfx", config().getProperty("final_pfx_downloaded"));
            assertTrue(new File(ROOT + "/local_db/statistics.cfg").exists());

            // a mesma URL ja processada nao refaz a base
            assertEquals(0, ApoioProgramas.rodar(MainDownloadPDV.class, dir));
            // A second run with the same URL leaves url_local_db unchanged.
            assertEquals(url, config().getProperty("url_local_db"));
        } finally {
            // Restores the certificate only if the run did not write it back, so later tests still
            // find it.
            if (!Files.exists(pfx)) {
                Files.write(pfx, original);
            }
        }
    }

    @Test
    public void criaCofreSoComCnpjDaEmpresa() throws Exception {
        ApoioProgramas.iniciar(true);
        File dir = new File("target/p3cofre");
        // The CNPJ differs from ApoioProgramas.CNPJ, and the refusal is seen only through the
        // message in the program's log.
        ApoioProgramas.rodar(MainDownloadPDV.class, dir, "-create_safe_box_db", "99999999000199");
        assertTrue(Files.readString(Path.of("target/p3cofre/log/logLiveDownloadPDV.log")).contains("CNPJ não confere"));
        ApoioProgramas.criarCofre(dir);
        // -1 means the select ran and found no row, so the table exists; without the table the
        // query would throw.
        assertEquals(-1, ApoioProgramas.enviado("quabeto_xml_submit", "tabela existe"));
        assertEquals(-1, ApoioProgramas.enviado("quabeto_json_submit", "tabela existe"));
    }
}
