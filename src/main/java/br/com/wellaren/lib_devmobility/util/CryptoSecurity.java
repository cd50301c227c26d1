/*
 * Hashes the shared key with SHA-256, uses the first 16 bytes as an AES-128 key, and encrypts the
 * UTF-8 text. The result is Base64 with no line breaks. The receiving side must derive the key the
 * same way.
 */
package br.com.wellaren.lib_devmobility.util;

import android.util.Base64;

import br.com.wellaren.lib_devmobility.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what goes into shared links with AES, keyed by AppConfig.Defaults.CHAVE_COMPARTILHAMENTO,
 * which the host app shares with its admin site. The result is Base64.
 */
public class CryptoSecurity {

    public static String encrypt(String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(AppConfig.Defaults.CHAVE_COMPARTILHAMENTO.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ex) {
            // Every checked failure is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(ex);
        }
    }
}
