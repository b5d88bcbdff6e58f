package br.com.dalsano.downloadpdv.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decriptografia dos valores que o servidor envia criptografados (csc, id_token, senha_cert...).
 * Esquema da suite: AES/ECB/PKCS5Padding, chave = 16 primeiros bytes do SHA-256 da chave texto,
 * texto cifrado em Base64. Unica implementacao: os demais modulos herdam desta classe.
 */
public class BeanCripto {

    public static String decrypt(String cipher, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
            return new String(aes.doFinal(Base64.getDecoder().decode(cipher.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Falha ao decriptografar: " + e.getMessage(), e);
        }
    }
}
