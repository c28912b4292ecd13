package security;

import java.security.PublicKey;
import java.security.Signature;
import java.util.List;

/** Where an authenticator's keys live, one key per (app id, key id). */
public interface KeyBackend {
    /** A fresh key id for appId, or null when the keystore cannot be read. */
    String getNewKeyId(String appId);

    boolean generateKey(String keyId, String appId);

    void deleteKey(String keyId, String appId);

    /** The key ids stored for appId, limited to desiredKeyIds unless that is null; never null. */
    List<String> getStoredKeyIds(String appId, List<String> desiredKeyIds);

    /** A SHA256withECDSA signature initialised for signing with the key. */
    Signature getSignatureFor(String keyId, String appId) throws Exception;

    PublicKey getPublicKey(String keyId, String appId) throws Exception;
}
