/*
 * Exercises FidoAuthenticator for a FIDO profile answering a push from a local PushGateway. setUp
 * installs the test key store provider and adds SN0001 for alice at the gateway. It then enrols
 * alice through BiometricAuthenticator and registers the resulting key with the gateway. Each test
 * fetches a push with a get_unverified_push form POST, decodes its base64url uafRequest, and
 * passes it to authenticate. The result lands in uafResponse or failedCode through callback. The
 * main looper is idled around every prompt step, so that prompts appear and their callbacks run
 * before the next assertion.
 */
package com.miterio.idexpert_h.model.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.idexpert_h.model.data.Profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.fido.asm.BiometricAuthenticator;
import gateway.PushGateway;
import keystore.AndroidKeyStoreProvider;

/** A FIDO profile's push request from the gateway stand-in, answered through FidoAuthenticator. */
@RunWith(RobolectricTestRunner.class)
public class FidoAuthenticatorTest {
    private static final String SN = "SN0001";

    private PushGateway gateway;
    private FragmentActivity activity;
    private Profile profile;
    private String keyId;
    private String uafResponse;
    /**
     * -1 marks that no failure has been reported yet.
     */
    private int failedCode = -1;

    /**
     * Each result overwrites the previous one, so tests read the field right after the step that
     * set it.
     */
    private final FidoAuthenticator.AuthenticateCallback callback = new FidoAuthenticator.AuthenticateCallback() {
        @Override
        public void onSuccess(String uafResponseJson) {
            uafResponse = uafResponseJson;
        }

        @Override
        public void onFailed(int errorCode, String message) {
            failedCode = errorCode;
        }
    };

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = PushGateway.start(0);
        gateway.addProfile(SN, "push-key", "alice");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        profile = new Profile();
        profile.setSn(SN);
        profile.setUrl(gateway.url());
        profile.setFidoToken(true);
        keyId = enrol(activity, gateway, SN);
    }

    /**
     * Enrolment, as the enrolment screen would: the ASM registers the user at the gateway's app id
     * through the prompt's success, and the gateway learns the key. Returns the key id.
     */
    public static String enrol(FragmentActivity activity, PushGateway gateway, String sn) throws Exception {
        // Resetting the authenticator first means each setUp starts from this single registration.
        new BiometricAuthenticator(activity, false).reset();
        return enrol(activity, gateway, sn, "alice");
    }

    /** Enrols one more account, keeping the registrations there are. */
    private static String enrol(FragmentActivity activity, PushGateway gateway, String sn, String account) throws Exception {
        BiometricAuthenticator asm = new BiometricAuthenticator(activity, false);
        AsmRequest<RegisterIn> request = new AsmRequest<>();
        request.args = new RegisterIn();
        // The app id is the gateway URL, the same value set as the profile's URL.
        request.args.appID = gateway.url();
        request.args.username = account;
        // A one-element array lets the lambda hand its result back out.
        AsmResponse[] answer = new AsmResponse[1];
        asm.register(request, new FidoClientActivity(activity), r -> answer[0] = r);
        // The first idle lets register show the prompt, and the one after the success delivers the
        // response into answer.
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        JSONObject data = (JSONObject) answer[0].responseData;
        // The aaid, key id and public key from the registration response are given to the gateway,
        // so it can check later assertions.
        gateway.registerFido(sn, data.getString("aaid"), data.getString("keyID"), data.getString("publicKey"));
        return data.getString("keyID");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(gateway.url()).openConnection();
        // Enabling output and writing the body turns the request into a POST with the form as its
        // body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new push for SN; returns its content as the app receives it. */
    private JSONObject push() throws Exception {
        gateway.makePush(SN, "Portal", null, null, null, 60);
        // pushContent is itself a JSON string, so it is parsed a second time.
        return new JSONObject(post("operation=get_unverified_push&sn=" + SN).getString("pushContent"));
    }

    private static String decode(String base64) {
        // URL_SAFE decodes the base64url alphabet used by uafRequest and the assertions.
        return new String(Base64.decode(base64, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    private void authenticate(String uafRequest) throws CGException {
        // A new authenticator is built for each call. The idle lets its prompt show before the
        // test answers it.
        new FidoAuthenticator(activity, profile, false).authenticate(profile, uafRequest, callback);
        idle();
    }

    @Test
    public void withoutKeyIdsInThePolicyEachAccountSignsWithItsOwnKey() throws Exception {
        gateway.addProfile("SN0002", "push-key-2", "bob");
        String bobKeyId = enrol(activity, gateway, "SN0002", "bob");
        JSONArray request = new JSONArray(decode(push().getString("uafRequest")));
        // With keyIDs removed from the first accepted entry, the policy no longer names a key, so
        // the authenticator has to choose by the profile's account.
        request.getJSONObject(0).getJSONObject("policy").getJSONArray("accepted").getJSONArray(0).getJSONObject(0).remove("keyIDs");
        for (String[] accountAndKey : new String[][]{{"bob", bobKeyId}, {"alice", keyId}}) {
            profile.setAccount(accountAndKey[0]);
            authenticate(request.toString());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
            // The assertion is base64url JSON, and its keyID must be the key enrolled for the
            // account set on the profile.
            String assertion = new JSONArray(uafResponse).getJSONObject(0).getJSONArray("assertions").getJSONObject(0).getString("assertion");
            assertEquals(accountAndKey[1], new JSONObject(decode(assertion)).getString("keyID"));
        }
    }

    @Test
    public void cancelledPromptOrUnknownKeyFails() throws Exception {
        String request = decode(push().getString("uafRequest"));
        authenticate(request);
        // The negative button maps to USER_CANCELLED through onFailed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        idle();
        assertEquals(ErrorCode.USER_CANCELLED.id, failedCode);
        // A policy naming a key this phone does not hold fails before any prompt.
        authenticate(request.replace(keyId, "someOtherKeyId0000000000"));
        assertEquals(ErrorCode.USER_NOT_ENROLLED.id, failedCode);
        // No prompt was shown and onSuccess never ran.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(uafResponse);
    }

    @Test
    public void unreadableRequestOrStoreThrows() throws Exception {
        try {
            // A Reg request given to authenticate throws INVALID_PARAMETER straight away instead
            // of reporting through the callback.
            authenticate("[{\"header\":{\"op\":\"Reg\"}}]");
            fail();
        } catch (CGException e) {
            assertEquals(ErrorCode.INVALID_PARAMETER.id, e.getErrorCode());
        }
        // Writing "[" into the ASM's data preferences leaves the store unparsable, and reading it
        // throws 25050.
        activity.getSharedPreferences(BiometricAuthenticator.AAID + "_data", 0).edit().putString("k", "[").commit();
        try {
            authenticate(decode(push().getString("uafRequest")));
            fail();
        } catch (CGException e) {
            assertEquals(25050, e.getErrorCode());
        }
    }
}
