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
import android.location.Location;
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
        String pgId = gateway.makePush(SN, "Portal", null, "{\"Client_IP\":\"10.0.0.8\"}", null, 30);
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
    public void countsDownThroughTheHolderAndTimesOut() throws Exception {
        PushVerification verification = caughtPush();

        verification.start(holder);
        assertEquals(Arrays.asList("show 30"), holder.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("show 30", "update 29"), holder.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals("update 1", holder.calls.get(holder.calls.size() - 1));
        assertFalse(holder.has("timeout"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(31, holder.calls.size());
        assertEquals("timeout", holder.calls.get(30));
        assertEquals(Constants.STATUS_TIMEOUT, holder.push.getStatus());
    }

    @Test
    public void stopEndsTheCountdownAndResetResetsTheHolder() throws Exception {
        PushVerification verification = caughtPush();
        verification.start(holder);

        verification.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(Arrays.asList("show 30"), holder.calls);

        verification.reset();
        assertEquals(Arrays.asList("show 30", "reset"), holder.calls);
    }

    @Test
    public void confirmIsSignedAndCarriesTheLocation() throws Exception {
        PushVerification verification = caughtPush();
        verification.start(holder);
        Location location = new Location("gps");
        location.setLatitude(25.033);
        location.setLongitude(121.565);

        assertEquals(PushEvent.REPLY_TO_SERVER, verification.confirm(PUSH_KEY, location));
        waitFor(() -> holder.has("success"));

        assertEquals(Arrays.asList("show 30", "disable", "complete", "success"), holder.calls);
        assertEquals(Constants.STATUS_CONFIRM, holder.push.getStatus());
        assertTrue(holder.push.getCheckTime() > 0);
        assertEquals(0, holder.response.getInt("code"));
        PushGateway.State state = gateway.state(holder.push.getPgId());
        assertEquals("confirmed", state.state());
        assertTrue(state.signatureValid());
        assertEquals(25.033, state.latitude(), 1e-9);
        assertEquals(121.565, state.longitude(), 1e-9);
        // the countdown ended with the reply
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(holder.has("timeout"));
    }

    @Test
    public void wrongPushKeyIsRefusedAndThePushStaysPending() throws Exception {
        PushVerification verification = caughtPush();

        verification.confirm("not-the-key", null);
        waitFor(() -> holder.has("complete"));

        assertEquals(Arrays.asList("disable", "complete", "failed 66101"), holder.calls);
        assertEquals(Constants.STATUS_CANCEL, holder.push.getStatus());
        assertEquals("pending", gateway.state(holder.push.getPgId()).state());
    }

    @Test
    public void cancelSendsTheGeofenceLocationAndMarkName() throws Exception {
        PushVerification verification = caughtPush();
        verification.setLoaction(25.0331, 121.5651);
        verification.setMarkName("Office");
        Location elsewhere = new Location("gps");

        verification.cancel(elsewhere);
        waitFor(() -> holder.has("success"));

        assertEquals(Constants.STATUS_CANCEL, holder.push.getStatus());
        PushGateway.State state = gateway.state(holder.push.getPgId());
        assertEquals("cancelled", state.state());
        assertEquals(25.0331, state.latitude(), 1e-9);
        assertEquals(121.5651, state.longitude(), 1e-9);
        assertEquals("Office", state.markName());
    }

    @Test
    public void fidoConfirmWithoutARegistrationOnThePhoneFails() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        gateway.registerFido(SN, null, "key-1", Base64.getUrlEncoder().encodeToString(key.getPublic().getEncoded()));
        Profile profile = ProfileManager.getInstance().getProfile(SN);
        profile.setFidoToken(true);
        ProfileManager.getInstance().updateProfile(profile);
        PushVerification verification = caughtPush();
        assertTrue(verification.useFido());

        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(PushEvent.CONFIRM_WITH_FIDO, verification.fidoConfirm(activity, profile, null));
        waitFor(() -> holder.has("fidoFailed " + ErrorCode.USER_NOT_ENROLLED.id));

        assertFalse(verification.isUafVerifying());
        assertEquals("pending", gateway.state(verification.getPush().getPgId()).state());
    }

    @Test
    public void noConnectionIsAnHttpErrorAndLeavesTheStatus() throws Exception {
        JSONObject content = new JSONObject().put("pgId", "pg1").put("sn", SN).put("challenge", "c")
                .put("Url", PushTestSupport.deadUrl());
        PushData push = new PushData("Sign-in", content.toString());
        String status = push.getStatus();
        PushVerification verification = new PushVerification(RuntimeEnvironment.getApplication(), push);
        verification.setUpdater(holder);

        verification.confirm(PUSH_KEY, null);
        waitFor(() -> holder.has("complete"));

        assertEquals(Arrays.asList("disable", "complete", "error HTTP_ERROR"), holder.calls);
        assertEquals(status, holder.push.getStatus());
    }
}
