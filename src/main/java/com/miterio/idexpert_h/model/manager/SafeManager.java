package com.miterio.idexpert_h.model.manager;

import android.content.SharedPreferences;
import android.util.Base64;

import app.logging.AppLogger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values kept in preferences under a key string (the profile key). AES-256-GCM with the
 * SHA-256 of the key string as AES key; the text is Base64 (no wrap) of a 12-byte random IV
 * followed by the cipher text and its tag.
 */
public class SafeManager {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    /**
     * preferences: the store whose values this manager encrypts; the cipher keeps no state in it.
     */
    public SafeManager(SharedPreferences preferences) {
    }

    /**
     * encrypt true: plain text in, Base64 out; false: Base64 in, plain text out. Null data gives
     * null. A missing key, a wrong key or damaged data gives null and is logged.
     */
    public String decTransfer(String data, String key, boolean encrypt) {
        if (data == null) {
            return null;
        }
        if (key == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 3, "SafeManager: no key.");
            return null;
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (encrypt) {
                byte[] iv = new byte[IV_LENGTH];
                random.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
                byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[iv.length + sealed.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(sealed, 0, out, iv.length, sealed.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            }
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                throw new GeneralSecurityException("data too short");
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the text is not Base64.
            AppLogger.getInstance().log(AppLogger.LogCategory.DATA, 3,
                    String.format("SafeManager: %s failed (%s)", encrypt ? "encrypt" : "decrypt", e));
            return null;
        }
    }
}
