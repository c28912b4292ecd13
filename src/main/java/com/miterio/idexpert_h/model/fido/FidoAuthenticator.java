/*
 * Turns one UAF authentication request into an answer in a single pass through authenticate. It
 * picks the Auth message, parses its policy, derives the facet id from the app's signing
 * certificate and finds the stored registration to use. It then builds the final challenge and
 * hands an ASM Authenticate request to the BiometricAuthenticator. The store is loaded before any
 * lookup in it, and the answer is assembled inside the asynchronous callback. The helpers below
 * authenticate only convert JSON into the library's Policy and MatchCriteria objects and pick the
 * key.
 */
package com.miterio.idexpert_h.model.fido;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.idexpert_h.model.data.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fido.asm.BiometricAuthenticator;
import app.fido.asm.ResponseFactory;
import logging.Log;

/**
 * The FIDO UAF client of a profile: answers a UAF authentication request with the phone's
 * authenticator. The request's challenge, app id and facet id become the final challenge
 * (fcParams), the key is the registered one the policy names, and the answer is the UAF response
 * whose assertion is base64url JSON {"aaid", "keyID", "signature"}.
 */
public class FidoAuthenticator {
    /**
     * When authenticate throws, neither method runs; otherwise the early failures call onFailed
     * before any user verification starts.
     */
    public interface AuthenticateCallback {
        void onSuccess(String uafResponseJson);

        /**
         * errorCode is an ErrorCode id or the ASM response's statusCode, which FidoError turns
         * into a dialog kind.
         */
        void onFailed(int errorCode, String message);
    }

    private final Context context;
    /**
     * Used when authenticate is given no profile.
     */
    private final Profile profile;
    private final BiometricAuthenticator authenticator;

    /** context: the activity the user verification shows on. */
    public FidoAuthenticator(Context context, Profile profile, boolean allowWeakType) {
        this.context = context;
        this.profile = profile;
        this.authenticator = new BiometricAuthenticator(context, allowWeakType);
    }

    /**
     * The answer comes through the callback on the main thread. Throws when the registrations
     * cannot be read (FileStorage.STORE_UNREADABLE) or the request is not a UAF authentication
     * request (INVALID_PARAMETER).
     */
    public void authenticate(Profile profile, String uafRequestJson, AuthenticateCallback callback) throws CGException {
        // When both are null, the log shows an empty sn and the registration is looked up with a
        // null account.
        Profile owner = profile != null ? profile : this.profile;
        authenticator.loadStore();
        JSONObject request = authRequest(uafRequestJson);
        JSONObject header = request.optJSONObject("header");
        // optString gives "" for a missing challenge, which the check below rejects; the policy is
        // parsed first, so a request lacking both reports the policy error.
        String challenge = request.optString("challenge");
        Policy policy;
        try {
            policy = policy(request.getJSONObject("policy"));
        } catch (JSONException | ClassCastException e) {
            throw new CGException(ErrorCode.INVALID_PARAMETER.id, "bad UAF policy: " + e.getMessage());
        }
        if (header == null || challenge.isEmpty()) {
            throw new CGException(ErrorCode.INVALID_PARAMETER.id, "UAF request without header or challenge");
        }
        // An empty or missing appID falls back to the facet id, so the same value then appears as
        // both appID and facetID in fcParams.
        String facetId = facetId();
        String appId = header.optString("appID");
        if (appId.isEmpty()) {
            appId = facetId;
        }
        Log.d("authenticate " + (owner == null ? "" : owner.getSn()) + " for " + appId);

        if (!authenticator.hasPreferredAuthenticator(policy, appId)) {
            callback.onFailed(ErrorCode.USER_NOT_ENROLLED.id, "the policy accepts no authenticator of this phone");
            return;
        }
        AuthenticatorStoreData record = registration(policy, appId, owner == null ? null : owner.getAccount());
        if (record == null) {
            callback.onFailed(ErrorCode.USER_NOT_ENROLLED.id, "no registration on this phone for " + appId);
            return;
        }

        String fcParams;
        try {
            // Slashes are left as they are: "\/" is valid JSON, but not what a server expects to read back.
            fcParams = new JSONObject().put("appID", appId).put("challenge", challenge).put("facetID", facetId)
                    .toString().replace("\\/", "/");
        } catch (JSONException e) {
            throw new CGException(ErrorCode.INVALID_PARAMETER.id, e.getMessage());
        }
        // The same base64url string goes to the ASM as finalChallenge and back to the server as
        // fcParams, so both carry identical bytes.
        String finalChallenge = ResponseFactory.base64Url(fcParams.getBytes(StandardCharsets.UTF_8));

        AuthenticateIn in = new AuthenticateIn();
        in.appID = appId;
        // Only the single key found above is offered to the authenticator.
        in.keyIDs = Collections.singletonList(record.keyId);
        in.finalChallenge = finalChallenge;
        AsmRequest<AuthenticateIn> asmRequest = new AsmRequest<>();
        asmRequest.requestType = "Authenticate";
        asmRequest.asmVersion = "1.0";
        asmRequest.args = in;
        asmRequest.exts = new ArrayList<>();

        // When the context is not a FragmentActivity, the caller is built with null.
        FidoClientActivity caller = new FidoClientActivity(context instanceof FragmentActivity ? (FragmentActivity) context : null);
        authenticator.authenticate(asmRequest, caller, response -> {
            // Any status other than NO_ERROR is passed on as the error code unchanged.
            if (response.statusCode != ErrorCode.NO_ERROR.id) {
                callback.onFailed(response.statusCode, ResponseFactory.messageOf(response));
                return;
            }
            try {
                String assertion = ((JSONObject) response.responseData).toString();
                // The header object is the request's own, returned as it came.
                JSONObject answer = new JSONObject()
                        .put("header", header)
                        .put("fcParams", finalChallenge)
                        .put("assertions", new JSONArray().put(new JSONObject()
                                .put("assertionScheme", "UAFV1TLV")
                                .put("assertion", ResponseFactory.base64Url(assertion.getBytes(StandardCharsets.UTF_8)))));
                // Wrapped in a one-element array, the same shape as the request messages.
                callback.onSuccess(new JSONArray().put(answer).toString());
            } catch (JSONException e) {
                // ERROR has no kind of its own in FidoError, so this shows as UNKNOWN.
                callback.onFailed(ErrorCode.ERROR.id, "UAF response: " + e.getMessage());
            }
        });
    }

    /** The first message of the request array whose header names the Auth operation. */
    private static JSONObject authRequest(String uafRequestJson) throws CGException {
        try {
            JSONArray messages = new JSONArray(uafRequestJson);
            // Example: [{"header":{"op":"Reg"}},{"header":{"op":"Auth"}}] returns the second
            // message; an empty array reaches the throw below, and any element that is not an
            // object rejects the whole request.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                JSONObject header = message.optJSONObject("header");
                if (header != null && "Auth".equals(header.optString("op"))) {
                    return message;
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new CGException(ErrorCode.INVALID_PARAMETER.id, "bad UAF request: " + e.getMessage());
        }
        throw new CGException(ErrorCode.INVALID_PARAMETER.id, "no UAF authentication request");
    }

    private static Policy policy(JSONObject json) throws JSONException {
        Policy policy = new Policy();
        policy.accepted = new ArrayList<>();
        // accepted is required (getJSONArray throws when it is missing); disallowed is optional
        // and stays null when absent.
        JSONArray accepted = json.getJSONArray("accepted");
        for (int i = 0; i < accepted.length(); i++) {
            List<MatchCriteria> entry = new ArrayList<>();
            JSONArray criteria = accepted.getJSONArray(i);
            for (int j = 0; j < criteria.length(); j++) {
                entry.add(criteria(criteria.getJSONObject(j)));
            }
            policy.accepted.add(entry);
        }
        JSONArray disallowed = json.optJSONArray("disallowed");
        if (disallowed != null) {
            policy.disallowed = new ArrayList<>();
            for (int i = 0; i < disallowed.length(); i++) {
                policy.disallowed.add(criteria(disallowed.getJSONObject(i)));
            }
        }
        return policy;
    }

    private static MatchCriteria criteria(JSONObject json) throws JSONException {
        MatchCriteria criteria = new MatchCriteria();
        // Absent arrays stay null rather than empty, which registration relies on to tell an entry
        // with key ids from one without.
        criteria.aaid = strings(json.optJSONArray("aaid"));
        criteria.keyIDs = strings(json.optJSONArray("keyIDs"));
        return criteria;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * The registration for appId among the key ids that the policy's entries for this authenticator
     * name; when they name none, the registration of the profile's account for appId.
     */
    private AuthenticatorStoreData registration(Policy policy, String appId, String account) {
        List<String> keyIds = new ArrayList<>();
        for (List<MatchCriteria> entry : policy.accepted) {
            // Only entries with exactly one criterion count; an entry combining several is
            // skipped. Example: accepted [[{aaid:[A],keyIDs:[k1,k2]}],[{aaid:[B],keyIDs:[k3]}]]
            // where only A fits this authenticator gives keyIds [k1,k2].
            MatchCriteria criteria = entry.size() == 1 ? entry.get(0) : null;
            if (criteria != null && criteria.keyIDs != null && authenticator.extractAaid(criteria, appId, true) != null) {
                keyIds.addAll(criteria.keyIDs);
            }
        }
        if (!keyIds.isEmpty()) {
            return authenticator.store.findByKeyIds(appId, keyIds);
        }
        // Reached when no single-criterion entry names key ids for this authenticator; the account
        // may be null.
        return authenticator.store.find(appId, account);
    }

    /** "android:apk-key-hash:" and the base64 SHA-1 of the signing certificate; the package name without one. */
    @SuppressLint("PackageManagerGetSignatures")
    @SuppressWarnings("deprecation")
    private String facetId() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed.
            if (info.signatures != null && info.signatures.length > 0) {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
                // Standard base64 without line breaks or padding: the 20-byte SHA-1 gives 27
                // characters instead of 28 with one trailing '='.
                return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
            }
        } catch (Exception e) {
            Log.w("facet id: " + e);
        }
        // Any failure in the lookup or digest is logged and ends here.
        return context.getPackageName();
    }
}
