/*
 * Completes a registration once the user was verified. It builds the answer from the new key's
 * public key and, if there is a final challenge, a signature over that challenge. It then adds a
 * record for the app id and username to the store and answers success. On a prompt error or any
 * exception, onError deletes the new key from the backend and answers the error. The record is
 * added only after the key export and signing succeeded.
 */
package app.fido.asm;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

/**
 * Ends a registration. After the user was verified the record is stored and the answer carries
 * {"aaid", "keyID", "publicKey"} (base64url X.509) and, when the request has a final challenge,
 * "signature" over it by the new key. On an error the new key is deleted again.
 */
public class RegisterCallback implements AbstractAuthenticator.SignatureCallback {
    private final AbstractAuthenticator authenticator;
    private final AsmRequest<RegisterIn> request;
    /**
     * The id of the key created for this registration; it becomes the record's keyId or is deleted
     * on error.
     */
    private final String newKeyId;
    private final AsmCallback callback;

    public RegisterCallback(AbstractAuthenticator authenticator, AsmRequest<RegisterIn> request, String newKeyId, AsmCallback callback) {
        this.authenticator = authenticator;
        this.request = request;
        this.newKeyId = newKeyId;
        this.callback = callback;
    }

    @Override
    public void onSignature(Signature signature) {
        RegisterIn in = request.args;
        try {
            JSONObject data = new JSONObject()
                    .put("aaid", authenticator.authenticator.aaid)
                    .put("keyID", newKeyId)
                    .put("publicKey", ResponseFactory.base64Url(authenticator.backend.getPublicKey(newKeyId, in.appID).getEncoded()));
            // With no final challenge, the Signature is left unused and the answer has no
            // "signature" field.
            if (in.finalChallenge != null) {
                signature.update(in.finalChallenge.getBytes(StandardCharsets.UTF_8));
                data.put("signature", ResponseFactory.base64Url(signature.sign()));
            }
            AuthenticatorStoreData record = new AuthenticatorStoreData();
            record.appId = in.appID;
            record.userAccount = in.username;
            record.keyId = newKeyId;
            record.registeredTime = System.currentTimeMillis();
            // store.add first removes any record with the same app id and user, so a user has one
            // record per app.
            authenticator.store.add(record);
            AsmResponse<JSONObject> response = ResponseFactory.build(ErrorCode.NO_ERROR, request.exts, null);
            response.responseData = data;
            callback.onResponse(response);
        } catch (Exception e) {
            // Backend, signing, JSON and store failures all end here, and onError then deletes the
            // new key.
            onError(ErrorCode.CRYPTO_ERROR, "register sign fail: " + e);
        }
    }

    @Override
    public void onError(ErrorCode errorCode, CharSequence errorMessage) {
        // Runs for a cancelled prompt too, so a registration that does not finish leaves no key in
        // the backend.
        authenticator.backend.deleteKey(newKeyId, request.args.appID);
        callback.onResponse(ResponseFactory.build(errorCode, request.exts, String.valueOf(errorMessage)));
    }
}
