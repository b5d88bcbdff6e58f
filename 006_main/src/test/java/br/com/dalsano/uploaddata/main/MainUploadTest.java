/*
 * Same flow for JSON: pending rows in quabeto_json_submit and files in ROOT/json_submit are sent
 * by MainUpload in a child JVM, and the stored copies are checked. The server keeps each one under
 * json_externo/1, named by the MD5 of its content.
 */
package br.com.dalsano.uploaddata.main;

import static br.com.dalsano.testes.ApoioProgramas.ROOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import br.com.dalsano.testes.ApoioProgramas;

/** LiveUploadData como o LiveService o roda: json_submit para o CFG_023 do stand-in. */
public class MainUploadTest {

    static String json(String chave) {
        // Accented text checks that the content arrives unchanged in UTF-8.
        return "{\"chave\":\"" + chave + "\",\"itens\":[{\"descr\":\"DIPIRONA SÓDICA\",\"qtde\":\"1\"}]}";
    }

    static String md5(String s) throws Exception {
        // BigInteger drops leading zeros, so %032x pads back to 32 lowercase hex digits to match
        // the stored file name.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void enviaJsonERestauraPendentes() throws Exception {
        ApoioProgramas.iniciar(true);
        File dir = new File("target/p6");
        ApoioProgramas.criarCofre(dir);
        String semArquivo = ApoioProgramas.chave(), comArquivo = ApoioProgramas.chave(), invalido = ApoioProgramas.chave();
        ApoioProgramas.inserirPendente("quabeto_json_submit", semArquivo, json(semArquivo));
        ApoioProgramas.inserirPendente("quabeto_json_submit", comArquivo, json(comArquivo));
        Path pasta = Path.of(ROOT, "json_submit");
        Files.writeString(pasta.resolve(comArquivo + ".json"), json(comArquivo));
        // Truncated JSON, which the server refuses.
        Files.writeString(pasta.resolve(invalido + ".json"), "{\"chave\":");

        ApoioProgramas.rodar(MainUpload.class, dir);

        // Both rows are sent and marked 1; the one without a file is sent from its stored data.
        for (String chave : new String[] { semArquivo, comArquivo }) {
            assertFalse(Files.exists(pasta.resolve(chave + ".json")), chave);
            assertEquals(1, ApoioProgramas.enviado("quabeto_json_submit", chave));
            assertEquals(json(chave), Files.readString(ApoioProgramas.recebidos().resolve("json_externo/1/" + md5(json(chave)) + ".json")));
        }
        // o servidor recusa o JSON invalido: o arquivo fica e a resposta vai para err_server_sending_json.log
        assertTrue(Files.exists(pasta.resolve(invalido + ".json")));
        assertTrue(Files.readString(Path.of(ROOT, "err_server_sending_json.log")).contains("\"result\":\"-\""));
        Files.delete(pasta.resolve(invalido + ".json"));
        Files.delete(Path.of(ROOT, "err_server_sending_json.log"));
    }
}
