/*
 * Extracts a zip archive into a directory entry by entry and reports the outcome as a JSON object
 * with result + or - and a message; failures come back in that object rather than as exceptions.
 */
package br.com.dalsano.update.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonObject;

/** Descompacta os pacotes de atualizacao. */
public class CompressorZlib {

    public JsonObject unzipFileToDirectory(String zipFile, String destDir) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            File dest = new File(destDir);
            ZipEntry entry;
            int total = 0;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(dest, entry.getName());
                // Comparing canonical paths rejects entries whose names climb out of the
                // destination, such as ../x. The exception ends the whole extraction and leaves
                // the files already written in place.
                if (!f.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath())) {
                    throw new java.io.IOException("entrada " + entry.getName() + " fora da pasta de destino");
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // Creates parent folders for archives that list files without their directory
                    // entries; an existing file at that path is overwritten.
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        copy(zis, out);
                    }
                    // Only files are counted, so an archive of 3 files in 2 folders reports 3.
                    total++;
                }
            }
            return Json.createObjectBuilder().add("result", "+").add("msg", total + " arquivo(s) descompactado(s) em " + destDir).build();
        } catch (Exception e) {
            return Json.createObjectBuilder().add("result", "-").add("msg", "Erro ao descompactar " + zipFile + ": " + e.getMessage()).build();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        // read on a ZipInputStream returns -1 at the end of the current entry, so each call copies
        // one entry only.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
