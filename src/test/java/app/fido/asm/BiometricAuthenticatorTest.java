/*
 * Drives the biometric ASM authenticator through register, authenticate and processDeregistration
 * on Robolectric, reading answers through a callback that appends to answers. Operations that need
 * the user return nothing at first. The test then ends the current ShadowBiometricPrompt session
 * with a success or an error, and idling the main looper delivers the answer. setUp builds a fresh
 * activity and authenticator and calls reset and then loadStore, so each test starts with no
 * authenticator keys or records. Signatures are checked with a plain JDK verifier against the
 * public key from the registration answer, not through the authenticator's own code.
 */
package app.fido.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.Policy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import security.KeyBackendImpl;

/** The authenticator through its ASM operations; the user verifies through the framework prompt. */
@RunWith(RobolectricTestRunner.class)
public class BiometricAuthenticatorTest {
    /**
     * The app ID for every registration. Tests that pass another app ID use it to show that
     * records and keys are kept per app.
     */
    private static final String APP = "http://127.0.0.1:8080/gw";
    private static final String AAID = BiometricAuthenticator.AAID;

    private FragmentActivity activity;
    private BiometricAuthenticator asm;
    /**
     * Filled by the answers::add callbacks. answer() removes the oldest entry, so answers are
     * consumed in the order they arrive.
     */
    private final List<AsmResponse> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With false the prompt allows only strong biometrics. The test built with true instead
        // sees weak biometric or device credential.
        asm = new BiometricAuthenticator(activity, false);
        // reset comes before loadStore so that no key or record from another test is loaded into
        // this instance.
        asm.reset();
        asm.loadStore();
    }

    /** The answer so far, or null while the prompt waits. */
    private AsmResponse answer() {
        // Idling lets callbacks posted to the main looper run. If the prompt is still waiting,
        // nothing has been added and null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty() ? null : answers.remove(0);
    }

    private AsmResponse approve() {
        // Succeeds whichever prompt session is current, then collects the answer it triggers.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return answer();
    }

    private AsmResponse register(BiometricAuthenticator authenticator, String appId, String user) {
        AsmRequest<RegisterIn> request = new AsmRequest<>();
        request.args = new RegisterIn();
        request.args.appID = appId;
        request.args.username = user;
        request.args.finalChallenge = "reg-challenge";
        // Returns null while the prompt waits, or an error answer at once when the request fails
        // validation, as registerRefusesSecondEnrolmentAndMissingAppId shows.
        authenticator.register(request, new FidoClientActivity(activity), answers::add);
        return answer();
    }

    private AsmResponse authenticate(String keyId) {
        AsmRequest<AuthenticateIn> request = new AsmRequest<>();
        request.args = new AuthenticateIn();
        request.args.appID = APP;
        request.args.keyIDs = List.of(keyId);
        request.args.finalChallenge = "final-challenge";
        asm.authenticate(request, new FidoClientActivity(activity), answers::add);
        return answer();
    }

    /** Registers user at APP through the prompt's success; returns the answer's data. */
    private JSONObject registered(String user) {
        // Null first proves the prompt is pending, rather than the request having failed at once.
        assertNull(register(asm, APP, user));
        AsmResponse r = approve();
        assertEquals(ErrorCode.NO_ERROR.id, r.statusCode);
        return (JSONObject) r.responseData;
    }

    /**
     * The public key is URL-safe Base64 of an X.509 SubjectPublicKeyInfo. The signature is checked
     * as SHA256withECDSA over the text's bytes in the default charset, which for these ASCII
     * challenges matches UTF-8.
     */
    private static boolean verifies(JSONObject registration, String text, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.decode(registration.getString("publicKey"), Base64.URL_SAFE))));
        verifier.update(text.getBytes());
        return verifier.verify(Base64.decode(signature, Base64.URL_SAFE));
    }

    private static MatchCriteria criteria(String aaid, String keyId) {
        MatchCriteria c = new MatchCriteria();
        c.aaid = List.of(aaid);
        // A null keyId leaves keyIDs null, so the criterion matches on AAID alone.
        c.keyIDs = keyId == null ? null : List.of(keyId);
        return c;
    }

    private static Policy policy(List<List<MatchCriteria>> accepted, List<MatchCriteria> disallowed) {
        Policy p = new Policy();
        p.accepted = accepted;
        p.disallowed = disallowed;
        return p;
    }

    @Test
    public void registerStoresRecordAndKeyAndAnswersPublicKey() throws Exception {
        assertNull(register(asm, APP, "alice"));
        assertEquals(Authenticators.BIOMETRIC_STRONG, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        AsmResponse r = approve();

        assertEquals(ErrorCode.NO_ERROR.id, r.statusCode);
        JSONObject data = (JSONObject) r.responseData;
        String keyId = data.getString("keyID");
        // The key ID in the answer must equal the one the record lookup gives, and its key must be
        // in the keystore. The registration signature covers the finalChallenge sent in
        // RegisterIn.
        assertEquals(keyId, asm.getKeyId(APP, "alice"));
        assertTrue(asm.hasStoredKey(APP, List.of(keyId)));
        assertTrue(verifies(data, "reg-challenge", data.getString("signature")));
    }

    @Test
    public void registerRefusesSecondEnrolmentAndMissingAppId() {
        registered("alice");
        // The record already exists, so the second request fails at once without a prompt. A null
        // appID also fails at once, with INVALID_PARAMETER.
        assertEquals(ErrorCode.USER_ENROLLED_ALREADY.id, register(asm, APP, "alice").statusCode);
        assertEquals(ErrorCode.INVALID_PARAMETER.id, register(asm, null, "bob").statusCode);
        // A request whose args were never set gets the same INVALID_PARAMETER answer.
        asm.register(new AsmRequest<RegisterIn>(), new FidoClientActivity(activity), answers::add);
        assertEquals(ErrorCode.INVALID_PARAMETER.id, answer().statusCode);
    }

    @Test
    public void cancelledWeakTypeRegistrationLeavesNoKeyOrRecord() {
        // A cancel on the weak type maps to USER_CANCELLED. Checking through asm, a separate
        // instance, shows that nothing reached the shared store or keystore.
        assertNull(register(new BiometricAuthenticator(activity, true), APP, "bob"));
        assertEquals(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL,
                ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled");
        assertEquals(ErrorCode.USER_CANCELLED.id, answer().statusCode);
        assertFalse(asm.isRegistered(APP, "bob"));
        assertTrue(asm.getStoredKeyIds(APP).isEmpty());
    }

    @Test
    public void authenticateSignsFinalChallengeWithRegisteredKey() throws Exception {
        JSONObject reg = registered("alice");
        assertNull(authenticate(reg.getString("keyID")));
        AsmResponse r = approve();

        assertEquals(ErrorCode.NO_ERROR.id, r.statusCode);
        JSONObject data = (JSONObject) r.responseData;
        assertEquals(AAID, data.getString("aaid"));
        assertEquals(reg.getString("keyID"), data.getString("keyID"));
        assertTrue(verifies(reg, "final-challenge", data.getString("signature")));
        // lastUsed is set when authentication succeeds, so it is above zero afterwards.
        assertTrue(asm.getRegisteredAuthenticator(APP, "alice").lastUsed > 0);
    }

    @Test
    public void authenticateWhenKeysAreGoneAnswersKeyDisappeared() throws Exception {
        String keyId = registered("alice").getString("keyID");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The alias comes from the app ID and key ID through KeyBackendImpl. Deleting it removes
        // exactly the registered key while its record stays.
        keyStore.deleteEntry(KeyBackendImpl.getKeyAlias(APP, keyId));

        // The missing key is found before any prompt. The answer therefore comes at once and no
        // prompt session exists.
        assertEquals(ErrorCode.KEY_DISAPPEARED_PERMANENTLY.id, authenticate(keyId).statusCode);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void processDeregistrationRemovesKeyAndRecord() throws Exception {
        String keyId = registered("alice").getString("keyID");
        DeregisterIn in = new DeregisterIn();
        in.appID = APP;
        in.keyID = keyId;
        AsmRequest<List<DeregisterIn>> request = new AsmRequest<>();
        request.args = List.of(in);

        // Takes a list of app ID and key ID pairs and runs synchronously, without a prompt.
        asm.processDeregistration(request);

        assertFalse(asm.hasStoredKey(APP, List.of(keyId)));
        // Reloading from storage proves the record was removed there, not only from the in-memory
        // copy.
        asm.loadStore();
        assertFalse(asm.isRegistered(APP, "alice"));
    }

    @Test
    public void registeredAuthenticatorsAndPreferenceFollowThePolicy() throws Exception {
        String keyId = registered("alice").getString("keyID");
        MatchCriteria ours = criteria(AAID, keyId);
        // Another AAID with no key IDs, so it never matches this authenticator.
        MatchCriteria other = criteria("0076#0003", null);

        Policy plain = policy(List.of(List.of(ours)), null);
        assertTrue(asm.hasPreferredAuthenticator(plain, APP));
        assertEquals(AAID, asm.getRegisteredAuthenticators(plain, APP).get(0).aaid);
        // A multi-criterion entry fails the preference at once and is skipped in the listing.
        Policy combined = policy(List.of(List.of(ours), List.of(ours, other)), null);
        // The second entry of combined holds two criteria. That alone makes the preference false,
        // although the first entry would match, while the listing still returns the one
        // authenticator from the first entry.
        assertFalse(asm.hasPreferredAuthenticator(combined, APP));
        assertEquals(1, asm.getRegisteredAuthenticators(combined, APP).size());
        // Accepted minus disallowed.
        assertFalse(asm.hasPreferredAuthenticator(policy(List.of(List.of(ours)), List.of(criteria(AAID, null))), APP));
        // Disallowing our AAID removes the only accepted match, giving false. Disallowing other
        // still leaves ours from the second entry, giving true. Accepting only other gives false.
        assertTrue(asm.hasPreferredAuthenticator(policy(List.of(List.of(other), List.of(ours)), List.of(other)), APP));
        assertFalse(asm.hasPreferredAuthenticator(policy(List.of(List.of(other)), null), APP));
        // Unknown key ids or another app id list nothing.
        assertTrue(asm.getRegisteredAuthenticators(policy(List.of(List.of(criteria(AAID, "unknownKeyId0000000"))), null), APP).isEmpty());
        assertTrue(asm.getRegisteredAuthenticators(plain, "http://other").isEmpty());
    }

    @Test
    public void hasStoredKeyChecksTheKeystore() throws Exception {
        String keyId = registered("alice").getString("keyID");
        // True when any listed ID has a key, here the second one. An empty list gives false, and
        // the same key ID under another app ID finds nothing.
        assertTrue(asm.hasStoredKey(APP, List.of("unknownKeyId0000000", keyId)));
        assertFalse(asm.hasStoredKey(APP, List.of("unknownKeyId0000000")));
        assertFalse(asm.hasStoredKey(APP, Collections.emptyList()));
        assertFalse(asm.hasStoredKey("http://other", List.of(keyId)));
        // Only the first id is validated: an invalid one fails the whole check.
        assertFalse(asm.hasStoredKey(APP, List.of("not a key id!", keyId)));
    }

    @Test
    public void resetRemovesEveryAuthenticatorKeyAndTheRecords() throws Exception {
        registered("alice");
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // Two keys made outside the authenticator: one with the authenticator's alias prefix and
        // one without. Afterwards the first must be gone and the second must remain.
        for (String alias : List.of("cg_authenticator_foreign", "unrelated")) {
            g.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
            g.generateKeyPair();
        }

        asm.reset();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Every remaining alias is checked, so any surviving key with the prefix, including the
        // foreign one, fails the test.
        for (String alias : Collections.list(keyStore.aliases())) {
            assertFalse(alias, alias.startsWith("cg_authenticator_"));
        }
        assertTrue(keyStore.containsAlias("unrelated"));
        // A new instance loading from storage proves the records were removed from storage itself.
        BiometricAuthenticator fresh = new BiometricAuthenticator(activity, false);
        fresh.loadStore();
        assertFalse(fresh.isRegistered(APP, "alice"));
    }

    @Test
    public void loadStoreInFreshInstanceSeesRecords() throws Exception {
        String keyId = registered("alice").getString("keyID");
        BiometricAuthenticator fresh = new BiometricAuthenticator(activity, false);
        // Until loadStore is called, a new instance holds no records, even though storage has
        // them.
        assertFalse(fresh.isRegistered(APP, "alice"));

        fresh.loadStore();

        assertEquals(keyId, fresh.getKeyId(APP, "alice"));
    }
}
