/*
 * Drives PushVerification against a PushGateway on a free local port. setUp registers the default
 * profile on both the gateway and ProfileManager. caughtPush makes a 30 s push on the gateway,
 * fetches it with get_unverified_push, passes it through PushManager.catchPush and takes it back
 * with generatePushVerification. RecordingHolder turns every holder callback into text, so tests
 * can assert the exact call order and the PushData last handed over, while gateway.state shows
 * whether the phone's answer changed the push on the server. tearDown cleans the manager's current
 * push and stops the server.
 */
package com.miterio.idexpert_h.model.util.push;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.PUSH_KEY;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.SN;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.logging.PushEvent;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import gateway.PushGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushVerificationTest {

    private PushGateway gateway;
    private PushManager pushManager;
    private final PushTestSupport.RecordingHolder holder = new PushTestSupport.RecordingHolder();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        gateway = PushGateway.start(0);
        PushTestSupport.addProfile(gateway);
        pushManager = PushManager.getInstance(context);
    }

    @After
    public void tearDown() {
        pushManager.clean();
        gateway.stop();
    }

    /** A push the gateway made, fetched and caught as the manual fetch does, ready to answer. */
    private PushVerification caughtPush() throws Exception {
        // A null account makes the gateway use the profile's account; there is no geofence and a
        // 30 s timeout. The content carries a uafRequest only when the gateway profile already has
        // a FIDO key, as in the FIDO test.
        String pgId = gateway.makePush(SN, "Portal", null, "{\"Client_IP\":\"10.0.0.8\"}", null, 30);
        // addProfile registers no push id on the gateway, so whatever id is stored here, even the
        // empty default, is accepted by the fetch.
        String pushId = PushTestSupport.defaultPreferences().getString(Constants.PREF_PUSH_ID, "");
        PushData push = PushTestSupport.fetchPush(gateway.url(), pushId);
        assertEquals(pgId, push.getPgId());
        pushManager.catchPush(push);
        PushVerification verification = pushManager.generatePushVerification();
        assertEquals(pgId, verification.getPush().getPgId());
        verification.getPush().setReceiveTime(System.currentTimeMillis()); // a cold first run is slow
        verification.setUpdater(holder);
        return verification;
    }

    @Test
    public void wrongPushKeyIsRefusedThePushStaysPendingAndTheCountdownRunsOn() throws Exception {
        PushVerification verification = caughtPush();
        verification.start(holder);

        // The gateway compares the HMAC of the challenge under the stored push key, so this key is
        // refused with 66101 before the push's state is changed.
        verification.confirm("not-the-key", null);
        waitFor(() -> holder.has("complete"));

        // subList(0, 4) leaves out the calls still to come from the running countdown.
        assertEquals(Arrays.asList("show 30", "disable", "complete", "failed 66101"), holder.calls.subList(0, 4));
        // A refused answer is expected to mark the phone's copy as cancelled while the server
        // still holds it pending.
        assertEquals(Constants.STATUS_CANCEL, holder.push.getStatus());
        assertEquals("pending", gateway.state(holder.push.getPgId()).state());
        // Advances the main looper's clock by 30 s so the countdown runs out; the gateway keeps
        // its own wall clock and is not asked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("timeout", holder.calls.get(holder.calls.size() - 1));
        assertEquals(Constants.STATUS_TIMEOUT, holder.push.getStatus());
    }

    @Test
    public void fidoConfirmWithoutARegistrationOnThePhoneFails() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Giving the gateway profile a keyId and public key makes makePush attach a uafRequest to
        // the push content.
        gateway.registerFido(SN, null, "key-1", Base64.getUrlEncoder().encodeToString(key.getPublic().getEncoded()));
        Profile profile = ProfileManager.getInstance().getProfile(SN);
        // Only the phone profile's FIDO flag is set; nothing is enrolled on the phone, which is
        // the failure this test expects.
        profile.setFidoToken(true);
        ProfileManager.getInstance().updateProfile(profile);
        PushVerification verification = caughtPush();
        assertTrue(verification.useFido());

        // fidoConfirm takes an activity, and an empty FragmentActivity that Robolectric builds and
        // sets up is enough here.
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(PushEvent.CONFIRM_WITH_FIDO, verification.fidoConfirm(activity, profile, null));
        // The failure arrives through the holder rather than the return value, so the test loops
        // the main looper until it appears.
        waitFor(() -> holder.has("fidoFailed " + ErrorCode.USER_NOT_ENROLLED.id));

        assertFalse(verification.isUafVerifying());
        assertEquals("pending", gateway.state(verification.getPush().getPgId()).state());
    }

    @Test
    public void noConnectionIsAnHttpErrorAndLeavesTheStatus() throws Exception {
        // Url points at deadUrl, so the answer goes to a closed port; this push exists only on the
        // phone.
        JSONObject content = new JSONObject().put("pgId", "pg1").put("sn", SN).put("challenge", "c")
                .put("Url", PushTestSupport.deadUrl());
        PushData push = new PushData("Sign-in", content.toString());
        String status = push.getStatus();
        // Built directly, without PushManager and without start, which is why no show call appears
        // in the expected list.
        PushVerification verification = new PushVerification(RuntimeEnvironment.getApplication(), push);
        verification.setUpdater(holder);

        // The right key, so only the connection can fail.
        verification.confirm(PUSH_KEY, null);
        waitFor(() -> holder.has("complete"));

        assertEquals(Arrays.asList("disable", "complete", "error HTTP_ERROR"), holder.calls);
        // Unlike a refused answer, a failed connection leaves the status as it was before confirm.
        assertEquals(status, holder.push.getStatus());
    }
}
