/*
 * Provides the shared logic of an on-device FIDO UAF authenticator, keeping one record per app id
 * and user account in an AuthenticatorStore and the matching key material in a KeyBackend backed
 * by the Android key store. Registration and authentication first check the ASM request and
 * resolve or create a key id. They then pass control to the subclass hooks runRegistration and
 * runAuthentication, each given a RegisterCallback or AuthCallback that wraps the caller's
 * AsmCallback. Policy matching depends on the subclass's extractAaid, and loadStore replaces the
 * store's records with those read from file storage. Deregistration and reset remove both
 * key-store keys and store records.
 */
package app.fido.asm;

import android.content.Context;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.RegisteredAuthenticator;

import logging.Log;
import security.FileStorage;
import security.KeyBackend;
import security.KeyBackendImpl;
import security.KeyValidator;

import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractAuthenticator implements AuthenticatorApi {
    /**
     * Built in the constructor from the application context and this authenticator's aaid, so each
     * aaid gets its own store.
     */
    public final AuthenticatorStore store;
    public Context context;
    public KeyBackend backend;
    public Authenticator authenticator;

    /**
     * Delivers either a ready Signature or an error code with a readable message.
     */
    public interface SignatureCallback {
        void onSignature(Signature signature);

        void onError(ErrorCode errorCode, CharSequence errorMessage);
    }

    /**
     * The application context is kept rather than the given one, so neither the store nor this
     * object holds on to an activity.
     */
    public AbstractAuthenticator(Context context, Authenticator authenticator, KeyBackendImpl backend) {
        this.authenticator = authenticator;
        this.context = context.getApplicationContext();
        this.store = new AuthenticatorStore(this.context, this.authenticator.aaid);
        this.backend = backend;
    }

    /**
     * Does nothing when no record exists; otherwise deletes the backend key first and then the
     * store record, using the record's own appId.
     */
    @Override
    public void deleteKey(String appId, String userAccount) {
        AuthenticatorStoreData data = this.store.find(appId, userAccount);
        if (data != null) {
            this.backend.deleteKey(data.keyId, data.appId);
            this.store.remove(data.appId, data.userAccount);
        }

    }

    /**
     * Returns an empty string rather than null when the app id and account have no record.
     */
    @Override
    public final String getKeyId(String appId, String userAccount) {
        AuthenticatorStoreData data = this.store.find(appId, userAccount);
        if (data != null) {
            return data.keyId;
        }
        return "";
    }

    @Override
    public final Authenticator getAuthenticator() {
        return this.authenticator;
    }

    /**
     * True when at least one alias derived from desiredKeyIds exists in the Android key store. An
     * empty list, an invalid first key id or any exception gives false; exceptions are only
     * logged.
     */
    @Override
    public final boolean hasStoredKey(String appId, List<String> desiredKeyIds) {
        boolean found = false;
        try {
            if (!desiredKeyIds.isEmpty()) {
                Iterator<String> iterator = desiredKeyIds.iterator();
                // only the first key id is checked for validity
                if (!iterator.hasNext() || KeyValidator.isValidKeyId(iterator.next())) {
                    List<String> aliases = new ArrayList<>();
                    for (String keyId : desiredKeyIds) {
                        // Key ids for which no alias can be built are skipped rather than failing
                        // the check.
                        String alias = KeyBackendImpl.getKeyAlias(appId, keyId);
                        if (alias != null) {
                            aliases.add(alias);
                        }
                    }
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // The Android key store must be loaded with a null parameter before its
                    // aliases can be listed.
                    keyStore.load(null);
                    Enumeration<String> storedAliases = keyStore.aliases();
                    while (storedAliases.hasMoreElements()) {
                        if (aliases.contains(storedAliases.nextElement())) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("key store fail: " + e.getMessage());
        }
        return found;
    }

    /**
     * Result arrives through the callback. A null or empty list of stored key ids ends with
     * KEY_DISAPPEARED_PERMANENTLY and runAuthentication is never called.
     */
    @Override
    public final void authenticate(AsmRequest request, FidoClientActivity callerActivity, AsmCallback callback) {
        Log.d("startAuthentication");
        AuthenticateIn in = (AuthenticateIn) request.args;
        // The backend narrows the requested key ids to those it actually holds for this app id.
        List<String> keyIds = this.backend.getStoredKeyIds(in.appID, in.keyIDs);
        if (keyIds == null) {
            keyIds = new ArrayList();
        }

        Log.d("storedKeyIds size: " + keyIds.size());
        if (keyIds.isEmpty()) {
            callback.onResponse(ResponseFactory.build(ErrorCode.KEY_DISAPPEARED_PERMANENTLY, request.exts, "auth storedKeyIds is empty"));
        } else {
            // With several matches only a warning is logged; the whole matched list still goes
            // into the copied request.
            if (keyIds.size() > 1) {
                Log.w("auth find multi key id, using first key");
            }

            // A copy of the request is built so the original keeps its requested key ids while the
            // subclass sees only the stored ones.
            List<String> filteredKeys = new ArrayList(keyIds);
            AsmRequest<AuthenticateIn> filteredAsmRequest = new AsmRequest();
            filteredAsmRequest.authenticatorIndex = request.authenticatorIndex;
            filteredAsmRequest.exts = request.exts;
            filteredAsmRequest.asmVersion = request.asmVersion;
            filteredAsmRequest.requestType = request.requestType;
            AuthenticateIn cloned = new AuthenticateIn();
            cloned.transaction = in.transaction;
            cloned.keyIDs = filteredKeys;
            cloned.finalChallenge = in.finalChallenge;
            cloned.appID = in.appID;
            filteredAsmRequest.args = cloned;
            // AuthCallback gets both the filtered copy and the original request.
            AuthCallback authCallback = new AuthCallback(this, filteredAsmRequest, callback, request);
            this.runAuthentication(filteredAsmRequest, callerActivity, authCallback);
        }
    }

    public abstract void runAuthentication(AsmRequest<AuthenticateIn> request, FidoClientActivity callerActivity, AuthCallback callback);

    @Override
    public final AvailableAuthenticator getAvailableAuthenticator() {
        AvailableAuthenticator a = new AvailableAuthenticator();
        a.aaid = this.authenticator.aaid;
        a.description = this.authenticator.description;
        a.icon = this.authenticator.icon;
        a.name = this.authenticator.title;
        return a;
    }

    /**
     * Every accepted entry must hold exactly one MatchCriteria; any other size returns false at
     * once, even if earlier entries matched. Aaids from accepted entries minus those from
     * disallowed entries decide the result.
     */
    @Override
    public final boolean hasPreferredAuthenticator(Policy policy, String caller) {
        List<List<MatchCriteria>> accepted = policy.accepted;
        List<String> preferredAaids = new ArrayList();
        Iterator iterator = accepted.iterator();

        while(iterator.hasNext()) {
            List<MatchCriteria> acceptedItem = (List)iterator.next();
            if (acceptedItem.size() != 1) {
                return false;
            }

            String aaid = this.extractAaid(acceptedItem.get(0), caller, true);
            if (aaid != null) {
                preferredAaids.add(aaid);
            }
        }

        Log.d("extractPreferredAuthenticatorAaidFromPolicy accepted: " + preferredAaids);
        // A null disallowed list counts as empty.
        List<MatchCriteria> disallowedList = policy.disallowed != null ? policy.disallowed : new ArrayList();
        List<String> disallowedAaids = new ArrayList();
        iterator = disallowedList.iterator();

        while(iterator.hasNext()) {
            MatchCriteria disallowed = (MatchCriteria)iterator.next();
            String aaid = this.extractAaid(disallowed, caller, true);
            if (aaid != null) {
                disallowedAaids.add(aaid);
            }
        }

        Log.d("extractPreferredAuthenticatorAaidFromPolicy disallowed: " + disallowedAaids);
        // removeAll drops every copy, so if two accepted entries and one disallowed entry all
        // yield the same aaid, the list ends empty and the method returns false.
        preferredAaids.removeAll(disallowedAaids);
        Log.d("extractPreferredAuthenticatorAaidFromPolicy accepted remove disallowed: " + preferredAaids);
        return !preferredAaids.isEmpty();
    }

    /**
     * Missing args or appID gives INVALID_PARAMETER. An existing record for the username gives
     * USER_ENROLLED_ALREADY with no key generated. A null new key id or failed key generation
     * gives CRYPTO_ERROR. Only when all checks pass does runRegistration run.
     */
    @Override
    public final void register(AsmRequest request, FidoClientActivity callerActivity, AsmCallback callback) {
        String newKeyId = null;
        if (request.args != null && ((RegisterIn) request.args).appID != null) {
            // The new key id is requested before the enrolment check, so it is fetched even when
            // registration is then refused.
            newKeyId = this.backend.getNewKeyId(((RegisterIn) request.args).appID);
            if (this.isRegistered(((RegisterIn) request.args).appID, ((RegisterIn) request.args).username)) {
                Log.e("user register already");
                callback.onResponse(ResponseFactory.build(ErrorCode.USER_ENROLLED_ALREADY, request.exts, "user register already"));
            } else if (newKeyId != null && this.backend.generateKey(newKeyId, ((RegisterIn) request.args).appID)) {
                RegisterCallback regCallback = new RegisterCallback(this, request, newKeyId, callback);
                this.runRegistration(newKeyId, request, callerActivity, regCallback);
            } else {
                Log.e("newKeyId is null: " + newKeyId);
                callback.onResponse(ResponseFactory.build(ErrorCode.CRYPTO_ERROR, request.exts, "authenticator reg generate newKeyId is null"));
            }
        } else {
            Log.e("request args: " + request.args);
            callback.onResponse(ResponseFactory.build(ErrorCode.INVALID_PARAMETER, request.exts, "asm reg request in invalid: " + request));
        }

    }

    public abstract void runRegistration(String newKeyId, AsmRequest<RegisterIn> request, FidoClientActivity callerActivity, RegisterCallback callback);

    @Override
    public final boolean isRegistered(String appId, String userAccount) {
        return this.store.find(appId, userAccount) != null;
    }

    @Override
    public final ArrayList<RegisteredAuthenticator> getRegisteredAuthenticators(Policy policy, String caller) {
        ArrayList<RegisteredAuthenticator> list = new ArrayList();
        Iterator iterator = policy.accepted.iterator();

        while(iterator.hasNext()) {
            List<MatchCriteria> preferredMatchList = (List)iterator.next();
            // Only single-criterion entries that match this authenticator and carry key ids are
            // looked up, using the caller as the app id.
            if (preferredMatchList.size() == 1 && this.extractAaid(preferredMatchList.get(0), caller, true) != null && preferredMatchList.get(0).keyIDs != null) {
                AuthenticatorStoreData storeData = this.store.findByKeyIds(caller, preferredMatchList.get(0).keyIDs);
                if (storeData != null) {
                    // One result is added per matching accepted entry, so two entries naming the
                    // same keys add the same record twice.
                    RegisteredAuthenticator a = new RegisteredAuthenticator();
                    a.aaid = this.authenticator.aaid;
                    a.description = this.authenticator.description;
                    a.icon = this.authenticator.icon;
                    a.lastUsed = storeData.lastUsed;
                    a.name = this.authenticator.title;
                    a.registeredTime = storeData.registeredTime;
                    list.add(a);
                }
            }
        }

        return list;
    }

    /**
     * Deletes every Android key store alias with the authenticator prefix, whatever its app id or
     * aaid. Key store failures are logged and swallowed, so the data file is still deleted.
     */
    @Override
    public void reset() throws CGException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith("cg_authenticator_")) {
                    keyStore.deleteEntry(alias);
                    Log.d("reset delete key: " + alias);
                }
            }
        } catch (Exception e) {
            Log.e("reset keystore fail: " + e.getMessage());
        }
        // Same file name that loadStore reads.
        FileStorage.delete(this.store.context, this.store.storeName + "_data");
    }

    @Override
    public final RegisteredAuthenticator getRegisteredAuthenticator(String appId, String userAccount) {
        AuthenticatorStoreData data = this.store.find(appId, userAccount);
        if (data == null) {
            return null;
        } else {
            RegisteredAuthenticator r = new RegisteredAuthenticator();
            r.aaid = this.authenticator.aaid;
            r.description = this.authenticator.description;
            r.icon = this.authenticator.icon;
            r.lastUsed = data.lastUsed;
            r.name = this.authenticator.title;
            r.registeredTime = data.registeredTime;
            return r;
        }
    }

    @Override
    public void processDeregistration(AsmRequest request) {
        Log.d("do asm deregistration");
        // All backend keys are deleted before any store record is touched.
        for (DeregisterIn in : (List<DeregisterIn>) request.args) {
            Log.d("asm deregistration delete key: " + in.keyID + " " + in.appID);
            this.backend.deleteKey(in.keyID, in.appID);
        }
        AsmResponse response = new AsmResponse();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.exts = (List)(request.exts == null ? Collections.emptyList() : new ArrayList(request.exts));
        Iterator iterator = ((List)request.args).iterator();

        while(iterator.hasNext()) {
            DeregisterIn deregArg = (DeregisterIn)iterator.next();
            // Entries with no matching record are skipped.
            AuthenticatorStoreData data = this.store.findByKeyId(deregArg.appID, deregArg.keyID);
            if (data != null) {
                this.store.remove(data.appId, data.userAccount);
            }
        }

    }

    @Override
    public final void loadStore() throws CGException {
        // Replaces the in-memory records wholesale with the file's contents.
        this.store.entries = FileStorage.read(this.store.context, this.store.storeName + "_data");
    }

    /**
     * Finds the record by the desired key ids and asks the backend for a signature on that
     * record's key; throws when no record matches.
     */
    public final Signature getSignature(String appId, List<String> desiredKeyIds) throws Exception {
        AuthenticatorStoreData data = this.store.findByKeyIds(appId, desiredKeyIds);
        if (data == null) {
            throw new Exception("Signature not found");
        } else {
            return this.backend.getSignatureFor(data.keyId, appId);
        }
    }

    @Override
    public final ArrayList<String> getStoredKeyIds(String appId) {
        ArrayList<String> storedKeyIds = new ArrayList();
        // Store entries of appId first, then the backend's keys for appId.
        Iterator iterator = this.store.getAll().iterator();

        while(iterator.hasNext()) {
            AuthenticatorStoreData e = (AuthenticatorStoreData)iterator.next();
            // Null key ids and repeats are skipped, so the result keeps first-seen order with no
            // duplicates.
            if (e.keyId != null && appId.equals(e.appId) && !storedKeyIds.contains(e.keyId)) {
                storedKeyIds.add(e.keyId);
            }
        }

        // Example: the store holds k1 and the backend returns k1 and k2, so the result is [k1,
        // k2].
        iterator = this.backend.getStoredKeyIds(appId, null).iterator();

        while(iterator.hasNext()) {
            String e = (String)iterator.next();
            if (e != null && !storedKeyIds.contains(e)) {
                storedKeyIds.add(e);
            }
        }

        return storedKeyIds;
    }

    /**
     * A null return means the criteria do not select this authenticator; every call shown here
     * passes true for preferred.
     */
    public abstract String extractAaid(MatchCriteria criteria, String caller, Boolean preferred);
}
