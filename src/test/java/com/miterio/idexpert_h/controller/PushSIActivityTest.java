/*
 * Robolectric tests of a push caught while MainActivity is not in front and answered on
 * PushSIActivity against a PushGateway started per test. open makes a push at the gateway, fetches
 * it and hands it to PushManager.catchPush. It then takes the intent catchPush started or, failing
 * that, the one saved in the first notification, and builds the activity from it. answer clicks a
 * button, waits for the status text, checks the gateway state and idles a second. The tests cover
 * confirm and cancel, a push with no stored profile, PIN tries, geofence and timeout, and the
 * redirect a push link sets up through MainActivity. tearDown closes the activity, stops the
 * gateway and forgets pushes, since push state is process-wide.
 */
package com.miterio.idexpert_h.controller;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.OFFICE_GEOFENCE;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.PUSH_KEY;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.SN;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.dialogText;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.latestDialog;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.pressPositiveButton;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.recordByPgId;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitFor;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitForGatewayState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.manager.SettingManager;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import crypto.SignatureHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

import gateway.PushGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** A push caught while MainActivity is not showing, answered on PushSIActivity against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushSIActivityTest {
    /**
     * Detail JSON the gateway attaches. The first test expects the PC name and client IP in the
     * message view.
     */
    private static final String OTHER_INFO = "{\"PC_Name\":\"PC-7\",\"Client_IP\":\"10.0.0.8\"}";

    private Application app;
    private SharedPreferences prefs;
    private PushGateway gateway;
    private ActivityController<PushSIActivity> controller;
    private PushSIActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PushTestSupport.markPermissionsRead();
        // Resets the process-wide SettingManager verified state, which an earlier test in the same
        // JVM may have changed.
        SettingManager.getInstance().setVerified(false);
        gateway = PushGateway.start(0);
        // The default profile is added at the gateway and selected in the preferences, so pushes
        // for SN find it.
        PushTestSupport.addProfile(gateway).setSelected(prefs);
    }

    /** The push state is process-wide: none is left for a later test. */
    @After
    public void tearDown() {
        close();
        gateway.stop();
        PushTestSupport.forgetPushes();
    }

    /**
     * Setting the controller to null keeps a second close, from open or tearDown, from destroying
     * the same activity twice.
     */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * A push made at the gateway, fetched and handed to catchPush as the push transport does, and
     * the PushSIActivity that catchPush itself (overlays allowed, or a link pending) or else its
     * notification opens.
     */
    private String open(String geoFence, boolean overlay) throws Exception {
        // Any earlier PushSIActivity is destroyed first, so each push has its own screen.
        close();
        String pgId = gateway.makePush(SN, "Portal", null, OTHER_INFO, geoFence, 30);
        // Fetched with the stored push id, the same way the push transport gets a push.
        PushData push = PushTestSupport.fetchPush(gateway.url(), prefs.getString(Constants.PREF_PUSH_ID, ""));
        // Set before catchPush, because the overlay permission decides whether catchPush starts
        // the activity itself or only posts a notification.
        ShadowSettings.setCanDrawOverlays(overlay);
        PushManager.getInstance(app).catchPush(push);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            // The notification's content PendingIntent keeps the intent it would start.
            // getSavedIntent reads it back, so the activity is built as a tap would build it.
            intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        }
        assertEquals(PushSIActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PushSIActivity.class, intent).setup();
        activity = controller.get();
        return pgId;
    }

    private String text(int id) {
        return PushTestSupport.viewText(activity, id);
    }

    private void answer(int button, String pgId, String state) throws InterruptedException {
        activity.findViewById(button).performClick();
        // The status text is set once the gateway's reply arrives. The idle afterwards lets the
        // screen finish its own closing work.
        waitFor(() -> text(R.id.push_progress_status).length() > 0); // the gateway's answer arrived
        assertEquals(state, gateway.state(pgId).state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void enterPin(String pin) {
        PushTestSupport.typeIntoDialog(R.id.y, pin);
    }

    @Test
    public void notificationOpensThePushConfirmThenCancel() throws Exception {
        String first = open(null, false);
        assertEquals("Sign-in request: Portal", text(R.id.E0));
        assertEquals("Sign-in request: Portal", text(R.id.push_progress_title));
        for (String part : new String[]{"Portal", "alice", "PC-7", "10.0.0.8"}) {
            assertTrue(text(R.id.push_progress_message), text(R.id.push_progress_message).contains(part));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the 30-second push opened, the countdown reads 29 or some other value
        // from 20 to 29, which the regex allows.
        assertTrue(text(R.id.push_progress_countdown), text(R.id.push_progress_countdown).matches("2\\d s left"));

        answer(R.id.n, first, "confirmed");
        assertTrue(gateway.state(first).signatureValid());
        assertEquals("confirm", recordByPgId(first).getStatus());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity()); // no link: no redirect
        // Answering removes the push's notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        String second = open(null, false);
        answer(R.id.i, second, "cancelled");
        assertEquals("cancel", recordByPgId(second).getStatus());
        assertTrue(activity.isFinishing());
    }

    /** A push whose sn no stored profile has: asked once to cancel it, however long it shows. */
    @Test
    public void pushOfNoStoredProfileAsksOnceThenCancels() throws Exception {
        // With no stored profile list, no profile matches the push's sn.
        prefs.edit().remove("PROFILE_LIST").commit();
        String pgId = open(null, false);
        // Two seconds of idling still leave one dialog, so the question is asked once and not on
        // each countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        latestDialog().dismiss();
        activity.findViewById(R.id.n).performClick(); // confirm asks the same
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.g2), dialogText());
        pressPositiveButton();
        waitForGatewayState(gateway, pgId, "cancelled");
    }

    @Test
    public void pinAsksAgainWithTriesLeftCancelsOnTheThirdAndTheRightPinAnswers() throws Exception {
        // The PIN is stored as the hex SHA-256 of the UTF-8 bytes of 1234 under PIN_HASH.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("1234".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString(SettingManager.PIN_HASH, HexFormat.of().formatHex(hash)).commit();

        // With overlays allowed, the PIN dialog titled x2 shows as soon as the screen opens.
        String first = open(null, true);
        assertEquals(app.getString(R.string.x2), String.valueOf(shadowOf(latestDialog()).getTitle()));
        // An empty PIN and a short PIN each fail, showing I3 with 2 and then 1 tries left. The
        // third wrong PIN cancels the push at the gateway.
        enterPin("");
        assertEquals(app.getString(R.string.I3, 2), dialogText());
        pressPositiveButton();
        enterPin("12");
        assertEquals(app.getString(R.string.I3, 1), dialogText());
        pressPositiveButton();
        enterPin("9999");
        waitForGatewayState(gateway, first, "cancelled");

        String second = open(null, true);
        enterPin("1234");
        answer(R.id.n, second, "confirmed");
        assertEquals("confirm", recordByPgId(second).getStatus());
    }

    @Test
    public void outsideTheGeofenceCancelsAndTheCountdownEndTimesOut() throws Exception {
        // The location is granted at latitude 24.0, outside OFFICE_GEOFENCE, so the push is
        // cancelled on its own and a2 is shown.
        PushTestSupport.grantLocationAt(24.0, 121.565);
        String outside = open(OFFICE_GEOFENCE, false);
        waitForGatewayState(gateway, outside, "cancelled");
        assertEquals(24.0, gateway.state(outside).latitude(), 1e-6);
        assertEquals(app.getString(R.string.a2), dialogText());

        String late = open(null, false);
        // Idling 31 seconds passes the 30-second timeout, showing Q2 and turning the record to
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.Q2), dialogText());
        assertEquals("timeout", recordByPgId(late).getStatus());
    }

    /** MainActivity opened by the link, as the requesting page opens the app; it stays in front. */
    private ActivityController<MainActivity> link(String query) {
        // The URL-safe Base64 of a JSON object holding agentCode A7. The redirect's data is
        // expected to keep that field.
        String data = Base64.getUrlEncoder().encodeToString("{\"agentCode\":\"A7\"}".getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("idexpert://push?redirectUrl=" + Uri.encode("https://rp.example/back") + "&data=" + data + query);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
    }

    /** The redirect the confirmed push opened, and its decoded data. */
    private Uri redirect(String pgId) throws Exception {
        // Confirms the push, then takes the ACTION_VIEW intent the confirmation started as the
        // redirect.
        answer(R.id.n, pgId, "confirmed");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(activity.isFinishing());
        return view.getData();
    }

    private static JSONObject data(Uri uri) throws Exception {
        // Reverses the link's encoding: the data parameter is URL-safe Base64 of UTF-8 JSON.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(uri.getQueryParameter("data")), StandardCharsets.UTF_8));
    }

    @Test
    public void firstGenerationLinkRedirectsOnceWithTheSignedData() throws Exception {
        // Both pairs travel inside one encoded queryParam, and the redirect is expected to carry
        // them as separate k1 and k2 parameters.
        ActivityController<MainActivity> main = link("&queryParam=" + Uri.encode("k1=v1&k2=v2"));
        String pgId = open(null, false);
        assertTrue(prefs.getBoolean(Constants.IN_APP, false)); // MainActivity in front, yet the push is on PushSIActivity
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Uri uri = redirect(pgId);
        // With its query removed, the redirect equals the redirectUrl from the link.
        assertEquals("https://rp.example/back", uri.buildUpon().clearQuery().build().toString());
        assertEquals("v1", uri.getQueryParameter("k1"));
        assertEquals("v2", uri.getQueryParameter("k2"));
        JSONObject data = data(uri);
        assertEquals("alice", data.getString("acct"));
        assertEquals("A7", data.getString("agentCode"));
        // The signature in the data must equal SignatureHelper.sign over PUSH_KEY and the
        // challenge the gateway issued for this push.
        assertEquals(SignatureHelper.sign(PUSH_KEY, gateway.state(pgId).challenge()), data.getString("signature"));

        // The link served its push: the next push, after the app was left, only finishes the screen.
        main.pause().stop().destroy();
        // With the link used and MainActivity destroyed, confirming only finishes the screen and
        // starts nothing.
        answer(R.id.n, open(null, false), "confirmed");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        link("").pause().stop().destroy();
        // For a link with no queryParam, the redirect has one parameter, data, whose JSON keeps
        // agentCode but has no signature.
        uri = redirect(open(null, false));
        assertEquals(1, uri.getQueryParameterNames().size());
        assertFalse(data(uri).has("signature"));
        assertEquals("A7", data(uri).getString("agentCode"));
    }
}
