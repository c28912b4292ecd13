/*
 * Implements KeyBackend on the Android keystore with EC P-256 signing keys. Every key operation
 * first maps the app id and key id to an alias through getKeyAlias, so an invalid key id or a null
 * app id never reaches the keystore: lookups then throw, generation returns false and deletion
 * does nothing. The app-id part of the alias is fixed for each app id, which lets getStoredKeyIds
 * find an app's keys by prefix and read each key id back from the alias tail.
 */
package security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import logging.Log;

/**
 * EC P-256 keys in the Android keystore. A key's alias is "cg_authenticator_", a hash of the app
 * id, "_" and the key id, so the keys of one app id can be listed from the aliases alone.
 */
public class KeyBackendImpl implements KeyBackend {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String PREFIX = "cg_authenticator_";
    /**
     * These flags give URL-safe, unwrapped and unpadded output, so the encoded text uses only the
     * letters, digits, '-' and '_' that KeyValidator accepts.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /** Null when the app id is missing or the key id is not valid. */
    public static String getKeyAlias(String appId, String keyId) {
        if (appId == null || !KeyValidator.isValidKeyId(keyId)) {
            return null;
        }
        // The alias is PREFIX, then the 43-character encoding of the 32-byte SHA-256 of the app
        // id, then an underscore, then the key id.
        return aliasPrefix(appId) + keyId;
    }

    private static String aliasPrefix(String appId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.encodeToString(hash, FLAGS) + "_";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The Android keystore has to be loaded, with no stream, before its aliases or keys can be
        // read.
        keyStore.load(null);
        return keyStore;
    }

    @Override
    public String getNewKeyId(String appId) {
        try {
            KeyStore keyStore = keyStore();
            SecureRandom random = new SecureRandom();
            // 32 random bytes encode to 43 characters, which is inside the 16 to 128 range that
            // KeyValidator allows; the loop repeats only when that alias is already taken.
            while (true) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String keyId = Base64.encodeToString(bytes, FLAGS);
                if (!keyStore.containsAlias(getKeyAlias(appId, keyId))) {
                    return keyId;
                }
            }
        } catch (Exception e) {
            // Any keystore failure yields null, as KeyBackend specifies.
            Log.e("new key id fail: " + e);
            return null;
        }
    }

    @Override
    public boolean generateKey(String keyId, String appId) {
        String alias = getKeyAlias(appId, keyId);
        if (alias == null) {
            return false;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
            // SHA-256 must be allowed here for getSignatureFor to build a SHA256withECDSA
            // signature from this key.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            Log.e("generate key fail: " + e);
            return false;
        }
    }

    @Override
    public void deleteKey(String keyId, String appId) {
        String alias = getKeyAlias(appId, keyId);
        if (alias == null) {
            return;
        }
        try {
            keyStore().deleteEntry(alias);
        } catch (Exception e) {
            Log.e("delete key fail: " + e);
        }
    }

    @Override
    public List<String> getStoredKeyIds(String appId, List<String> desiredKeyIds) {
        List<String> keyIds = new ArrayList<>();
        if (appId == null) {
            return keyIds;
        }
        // Matching on the full prefix, trailing underscore included, keeps the keys of other app
        // ids out of the list.
        String prefix = aliasPrefix(appId);
        try {
            Enumeration<String> aliases = keyStore().aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith(prefix)) {
                    // The key id is the alias text after the prefix, the same text that
                    // getKeyAlias appended.
                    String keyId = alias.substring(prefix.length());
                    if (desiredKeyIds == null || desiredKeyIds.contains(keyId)) {
                        keyIds.add(keyId);
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way through is only logged; the ids gathered up to that point are
            // returned.
            Log.e("stored key ids fail: " + e);
        }
        return keyIds;
    }

    @Override
    public Signature getSignatureFor(String keyId, String appId) throws Exception {
        String alias = getKeyAlias(appId, keyId);
        // Keystore keys take no password, hence the null; an invalid key id and an absent key
        // throw the same exception.
        PrivateKey key = alias == null ? null : (PrivateKey) keyStore().getKey(alias, null);
        if (key == null) {
            throw new Exception("no key for " + keyId);
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        return signature;
    }

    @Override
    public PublicKey getPublicKey(String keyId, String appId) throws Exception {
        String alias = getKeyAlias(appId, keyId);
        // The public key is read from the certificate the keystore holds for the key pair.
        Certificate certificate = alias == null ? null : keyStore().getCertificate(alias);
        if (certificate == null) {
            throw new Exception("no key for " + keyId);
        }
        return certificate.getPublicKey();
    }
}
