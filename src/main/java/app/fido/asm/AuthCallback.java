/*
 * Completes an authentication once the user was verified and a Signature is handed over. It looks
 * up the registration record again by app id and the requested key ids, signs the UTF-8 final
 * challenge, stamps and saves lastUsed, and answers success. Every failure goes through onError.
 * The answer's extensions come from the original request, and its arguments come from the typed
 * request.
 */
package app.fido.asm;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

/**
 * Ends an authentication: after the user was verified it signs the final challenge with the
 * registered key and answers {"aaid", "keyID", "signature"} (base64url DER); otherwise it answers
 * the error.
 */
public class AuthCallback implements AbstractAuthenticator.SignatureCallback {
    private final AbstractAuthenticator authenticator;
    private final AsmRequest<AuthenticateIn> request;
    private final AsmCallback callback;
    /**
     * Only the exts of the original request are used here, in both the success and the error
     * answers.
     */
    private final AsmRequest original;

    public AuthCallback(AbstractAuthenticator authenticator, AsmRequest<AuthenticateIn> request, AsmCallback callback, AsmRequest original) {
        this.authenticator = authenticator;
        this.request = request;
        this.callback = callback;
        this.original = original;
    }

    @Override
    public void onSignature(Signature signature) {
        AuthenticateIn in = request.args;
        // The record getSignature chose the key by.
        AuthenticatorStoreData data = authenticator.store.findByKeyIds(in.appID, in.keyIDs);
        // No record of this app holds any of the listed key ids, so there is no keyID to answer
        // with.
        if (data == null) {
            onError(ErrorCode.KEY_DISAPPEARED_PERMANENTLY, "no record for the key");
            return;
        }
        try {
            // The Signature must already be set up for signing by the authenticator; update feeds
            // the challenge and sign produces the DER value.
            signature.update(in.finalChallenge.getBytes(StandardCharsets.UTF_8));
            String signed = ResponseFactory.base64Url(signature.sign());
            // lastUsed is written only after signing succeeded, so a failed signature leaves the
            // stored record as it was.
            data.lastUsed = System.currentTimeMillis();
            authenticator.store.save(data);
            AsmResponse<JSONObject> response = ResponseFactory.build(ErrorCode.NO_ERROR, original.exts, null);
            response.responseData = new JSONObject()
                    .put("aaid", authenticator.authenticator.aaid)
                    .put("keyID", data.keyId)
                    .put("signature", signed);
            callback.onResponse(response);
        } catch (Exception e) {
            // Any exception in this block, JSON and store errors included, is reported as
            // CRYPTO_ERROR.
            onError(ErrorCode.CRYPTO_ERROR, "auth sign fail: " + e);
        }
    }

    @Override
    public void onError(ErrorCode errorCode, CharSequence errorMessage) {
        // A null message becomes the text "null" through String.valueOf.
        callback.onResponse(ResponseFactory.build(errorCode, original.exts, String.valueOf(errorMessage)));
    }
}
