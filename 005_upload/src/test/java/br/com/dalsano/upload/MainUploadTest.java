/*
 * Puts pending NFC-e rows in the safe-box database and files in ROOT/xml_submit, runs MainUpload
 * in a child JVM, then checks what the server stored and what remains on disk. The keys cover
 * three cases: a pending row with no file, a row with its XML and PDF files, and a file whose XML
 * has no key. Sent XMLs are stored per CNPJ under nfe_nfce, and PDFs under a year_month folder.
 */
package br.com.dalsano.upload;

import static br.com.dalsano.testes.ApoioProgramas.CNPJ;
import static br.com.dalsano.testes.ApoioProgramas.ROOT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;

/** LiveUploadNFCe como o LiveService o roda: xml_submit (XML e PDF) para o site_storage do stand-in. */
public class MainUploadTest {

    /**
     * Minimal NF-e with the key as Id and accented text, so the stored copy checks that content
     * and encoding arrive unchanged.
     */
    static String xml(String chave) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\""
                + chave + "\"><ide><xNome>AÇÃO</xNome></ide></infNFe></NFe>";
    }

    @Test
    public void enviaXmlEPdfERestauraPendentes() throws Exception {
        ApoioProgramas.iniciar(true);
        File dir = new File("target/p5");
        ApoioProgramas.criarCofre(dir);
        // Each call gives a new key, so reruns never collide with earlier rows.
        String semArquivo = ApoioProgramas.chave(), comArquivo = ApoioProgramas.chave(), semChave = ApoioProgramas.chave();
        ApoioProgramas.inserirPendente("quabeto_xml_submit", semArquivo, xml(semArquivo));
        ApoioProgramas.inserirPendente("quabeto_xml_submit", comArquivo, xml(comArquivo));
        Path pasta = Path.of(ROOT, "xml_submit");
        Files.writeString(pasta.resolve(comArquivo + ".xml"), xml(comArquivo));
        Files.writeString(pasta.resolve(semChave + ".xml"), "<NFe/>");
        byte[] pdf = ("%PDF-1.4\n" + comArquivo + "\n\n%%EOF\n").getBytes();
        Files.write(pasta.resolve(comArquivo + ".pdf"), pdf);

        ApoioProgramas.rodar(MainUpload.class, dir);

        Path recebidos = ApoioProgramas.recebidos().resolve("site_storage").resolve(CNPJ).resolve("nfe_nfce");
        // The row with no file is also sent and marked 1, so its XML comes from the data stored in
        // the row.
        for (String chave : new String[] { semArquivo, comArquivo }) {
            assertFalse(Files.exists(pasta.resolve(chave + ".xml")), chave);
            assertEquals(1, ApoioProgramas.enviado("quabeto_xml_submit", chave));
            assertEquals(xml(chave), Files.readString(recebidos.resolve(chave + ".xml")));
        }
        Calendar hoje = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence +1: month 0 becomes 01 in the folder name.
        String mes = String.format("%04d_%02d", hoje.get(Calendar.YEAR), hoje.get(Calendar.MONTH) + 1);
        assertArrayEquals(pdf, Files.readAllBytes(recebidos.resolve(mes).resolve(comArquivo + ".pdf")));
        assertFalse(Files.exists(pasta.resolve(comArquivo + ".pdf")));
        // o servidor recusa o XML sem chave: o arquivo fica para a proxima vez
        assertTrue(Files.exists(pasta.resolve(semChave + ".xml")));
        Files.delete(pasta.resolve(semChave + ".xml"));
    }
}
