/*
 * Robolectric tests of MainActivity's push tab, answering pushes made at a PushGateway started for
 * each test. setUp marks the active network as Wi-Fi, starts the gateway and registers a profile
 * with SN and KEY that allows manual fetching. Each test then calls launch, which stores and
 * selects that profile before the activity is set up. Every click goes through click: it spaces
 * clicks more than a second apart because the tab drops quicker ones, drains the main looper and
 * stamps lastClick. Answers arrive asynchronously, so fetchPush, waitForState and waitFor poll
 * until the gateway, the stored record and the views agree. tearDown destroys the activity, stops
 * the gateway and forgets pushes so nothing carries into the next test.
 */
package com.miterio.idexpert_h.controller;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.OFFICE_GEOFENCE;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.dialogText;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.latestDialog;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.pressPositiveButton;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.recordByPgId;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitFor;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitForBiometricPrompt;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitForGatewayState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The push tab of MainActivity against the gateway stand-in: every way of answering a push.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The serial and key shared by the profile and the gateway. One test changes the gateway's key
     * for SN to make the answers fail.
     */
    private static final String SN = "SN0005";
    private static final String KEY = "push-key-0005";
    /**
     * Detail JSON the gateway attaches to each push. The first test expects its PC name and both
     * IP values in the message view.
     */
    private static final String OTHER_INFO = "{\"PC_Name\":\"PC-7\",\"Client_IP\":\"10.0.0.8\",\"Operator_IP\":\"10.0.0.9\"}";

    private Application app;
    private SharedPreferences prefs;
    private PushGateway gateway;
    private Profile profile;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Time in milliseconds of the last click. It starts at 0, so the first click never waits.
     */
    private long lastClick;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Returns the default preferences with the permission screen marked as read, so launch
        // lands on the push tab. The in-app test sets the flag back to false to reach
        // PermissionActivity.
        prefs = PushTestSupport.markPermissionsRead();
        PushTestSupport.forgetPushes();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The shadow network gets a Wi-Fi transport, so connectivity checks see a network. The
        // fetch-error test later clears the active network info to reach the no-network dialog.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        gateway = PushGateway.start(0);
        profile = PushTestSupport.addProfile(gateway, SN, KEY);
        profile.setCanUseManual(true);
    }

    @After
    public void tearDown() {
        // The controller stays null when a test fails before launch, and the check keeps tearDown
        // from hiding that failure.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        gateway.stop();
        PushTestSupport.forgetPushes();
    }

    /**
     * The profile is stored and selected before setup() runs the create-to-resume steps, so the
     * tab starts with it already chosen.
     */
    private void launch() {
        PushTestSupport.storeAndSelectProfile(profile);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return PushTestSupport.viewText(activity, id);
    }

    /** The push tab drops a click within a second of the last one, so clicks are spaced. */
    private void spaceClick() throws InterruptedException {
        // Example: with the last click at 1000 ms and the time now 1500 ms, the wait is 1000 +
        // 1100 - 1500 = 600 ms. The extra 100 ms over a second keeps the click clear of the guard.
        long wait = lastClick + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    private void click(int id) throws InterruptedException {
        spaceClick();
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread, so its dialogs and view updates exist
        // before any assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Stamped after idle, so the spacing counts from the end of the click's work.
        lastClick = System.currentTimeMillis();
    }

    /** A push made at the gateway, fetched with the manual-push button until the tab shows it. */
    private String fetchPush(String geoFence) throws InterruptedException {
        // Each push has a 30-second timeout, which is why the first test expects "30 s left" on
        // the countdown.
        String pgId = gateway.makePush(SN, "Portal", null, OTHER_INFO, geoFence, 30);
        click(R.id.manual_push_button);
        // Polls until the countdown text is set and its view is visible, which marks the fetched
        // push as shown on the tab.
        waitFor(() -> text(R.id.push_progress_countdown).contains("s left")
                && activity.findViewById(R.id.push_progress_countdown).isShown());
        return pgId;
    }

    /** The gateway holds the answer and the record has it. */
    private void waitForState(String pgId, String state) throws InterruptedException {
        // The gateway state alone is not enough: the local record must also exist. A record whose
        // status is timeout is excluded, so a push the countdown already closed does not pass as
        // answered.
        waitFor(() -> gateway.state(pgId).state().equals(state) && recordByPgId(pgId) != null
                && !"timeout".equals(recordByPgId(pgId).getStatus()));
    }

    /**
     * The confirm click opens the code dialog, and typeIntoDialog types into its
     * views_protection_input field.
     */
    private void answerCode(String code) throws InterruptedException {
        click(R.id.confirm_button);
        PushTestSupport.typeIntoDialog(R.id.views_protection_input, code);
    }

    @Test
    public void showsNoPushThenConfirmsAndCancelsAndShowsTheLastRecord() throws Exception {
        launch();
        // Before any fetch the title shows the no-push text.
        assertEquals(app.getString(R.string.views_no_push_title), text(R.id.push_progress_title));

        String first = fetchPush(null);
        assertEquals("Sign-in request: Portal", text(R.id.push_progress_title));
        String detail = text(R.id.push_progress_message);
        for (String part : new String[]{"Portal", "alice", "PC-7", "10.0.0.8", "10.0.0.9"}) {
            assertTrue(detail, detail.contains(part));
        }
        assertEquals("30 s left", text(R.id.push_progress_countdown));

        // Confirming must reach the gateway with a valid signature and leave a record with confirm
        // status, reply time and receive time.
        click(R.id.confirm_button);
        waitForState(first, "confirmed");
        assertTrue(gateway.state(first).signatureValid());
        assertEquals("confirm", recordByPgId(first).getStatus());
        waitFor(() -> text(R.id.record_text).contains(app.getString(R.string.reply_time, "")));
        assertTrue(text(R.id.record_text).contains(app.getString(R.string.receive_time, "")));
        assertEquals(app.getString(R.string.views_status_confirm), text(R.id.push_progress_status));

        String second = fetchPush(null);
        click(R.id.cancel_button);
        waitForState(second, "cancelled");
        assertEquals("cancel", recordByPgId(second).getStatus());
    }

    @Test
    public void verificationCodeFailsThreeTimesThenTheRightCodeConfirms() throws Exception {
        // With protection on, state 2 and this code set, the test expects confirm to ask for the
        // code.
        profile.setEnableVerifyProtection(1);
        profile.setVerificationState(2);
        profile.setVerificationCode("2468");
        launch();

        String first = fetchPush(null);
        // Three wrong codes in a row. Each shows the failure dialog, and the third OK cancels the
        // push.
        for (int i = 0; i < 3; i++) {
            answerCode("1111");
            assertEquals(app.getString(R.string.verification_failed), dialogText());
            if (i == 2) {
                // The third OK goes through the cancel button, which has the one-second guard, so
                // the test waits first.
                spaceClick(); // the third OK cancels through the cancel button
            }
            pressPositiveButton();
            // Pressing OK counts as a click for the guard, so the next click's spacing starts
            // here.
            lastClick = System.currentTimeMillis();
        }
        waitForState(first, "cancelled");

        String second = fetchPush(null);
        answerCode("2468");
        waitForState(second, "confirmed");
        assertTrue(gateway.state(second).signatureValid());
    }

    @Test
    public void biometricPromptConfirmsErrorCancelsAndNoEnrolmentOffersSettings() throws Exception {
        // The returned shadow is kept so the last part can switch biometric authentication off.
        ShadowBiometricManager biometrics = PushTestSupport.enrolStrongBiometric();
        prefs.edit().putBoolean("ENABLE_FINGERPRINT", true).commit();
        profile.setEnableVerifyProtection(1);
        profile.setVerificationState(1);
        launch();

        String first = fetchPush(null);
        waitForBiometricPrompt();
        // A successful biometric answer confirms the push with no button click.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForState(first, "confirmed");
        assertTrue(gateway.state(first).signatureValid());

        String second = fetchPush(null);
        waitForBiometricPrompt();
        // An error from the prompt cancels the push rather than leaving it open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "busy");
        waitForState(second, "cancelled");

        // Without the fingerprint setting the confirm button asks for the biometric itself.
        biometrics.setCanAuthenticate(false);
        prefs.edit().putBoolean("ENABLE_FINGERPRINT", false).commit();
        fetchPush(null);
        click(R.id.confirm_button);
        // With no biometric available, the dialog's positive button offers the settings.
        assertEquals(app.getString(R.string.fingerprint_not_enrolled), dialogText());
        assertEquals(app.getString(R.string.go_to_settings), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void geofenceInsideAnswersOutsideAndWithoutPermissionCancels() throws Exception {
        // The location is granted at coordinates inside OFFICE_GEOFENCE. The gateway records the
        // latitude that each answer sends.
        Location here = PushTestSupport.grantLocationAt(25.0331, 121.5651);
        launch();

        String inside = fetchPush(OFFICE_GEOFENCE);
        click(R.id.confirm_button);
        waitForState(inside, "confirmed");
        // A tolerance of 1e-6 allows for floating-point rounding of the sent coordinate.
        assertEquals(25.0331, gateway.state(inside).latitude(), 1e-6);
        assertEquals("Office", gateway.state(inside).markName());

        // Moving the simulated location to latitude 24.0 puts it outside the fence. The push is
        // then cancelled on fetch without any confirm click.
        here.setLatitude(24.0);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        String outside = gateway.makePush(SN, "Portal", null, OTHER_INFO, OFFICE_GEOFENCE, 30);
        click(R.id.manual_push_button);
        waitForGatewayState(gateway, outside, "cancelled");
        assertEquals(24.0, gateway.state(outside).latitude(), 1e-6);
        assertEquals(app.getString(R.string.location_out_of_range), dialogText());
        pressPositiveButton();

        // With the permission denied, the activity requests it with code 101. The test answers
        // that request as denied itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String denied = gateway.makePush(SN, "Portal", null, OTHER_INFO, OFFICE_GEOFENCE, 30);
        click(R.id.manual_push_button);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitForGatewayState(gateway, denied, "cancelled");
        // For a push cancelled this way, the gateway's latitude holds exactly the NO_PERMISSION
        // value, so the delta is 0.
        assertEquals(Geofencing.cancelState.NO_PERMISSION.getValue(), gateway.state(denied).latitude(), 0);
    }

    @Test
    public void countdownEndRecordsTimeoutAndTellsTheUser() throws Exception {
        launch();
        String pgId = fetchPush(null);
        // Advances the looper clock past the 30-second timeout, so the countdown ends without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.push_timeout), dialogText());
        assertEquals("timeout", recordByPgId(pgId).getStatus());
    }

    @Test
    public void refusedAnswerRunsOnToTheTimeoutThenTheNextPushIsAnswered() throws Exception {
        launch();
        String refused = fetchPush(null);
        // Giving the gateway a different key for SN makes it refuse the answer. The record then
        // says cancel while the gateway still holds pending.
        gateway.addProfile(SN, "another-key", "alice");
        click(R.id.confirm_button);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        pressPositiveButton();
        assertEquals("cancel", recordByPgId(refused).getStatus());
        assertEquals("pending", gateway.state(refused).state());

        // The refused push still runs to its timeout, and its record changes from cancel to
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.push_timeout), dialogText());
        assertEquals("timeout", recordByPgId(refused).getStatus());
        pressPositiveButton();
        // Restoring KEY lets the next push be confirmed, showing the refusal left nothing stuck.
        gateway.addProfile(SN, KEY, "alice");
        String next = fetchPush(null);
        click(R.id.confirm_button);
        waitForState(next, "confirmed");
    }

    @Test
    public void manualFetchErrorsShowTheirDialogs() throws Exception {
        launch();
        // With no push waiting at the gateway, the fetch shows the push_error_66001 dialog.
        click(R.id.manual_push_button);
        waitFor(() -> dialogText().equals(app.getString(R.string.push_error_66001)));
        pressPositiveButton();

        String pushId = prefs.getString(Constants.PREF_PUSH_ID, null);
        // Without a stored push id, the fetch fails with get_push_failed followed by -1. The id is
        // put back so the next case reaches the network check.
        prefs.edit().remove(Constants.PREF_PUSH_ID).commit();
        click(R.id.manual_push_button);
        assertEquals(app.getString(R.string.get_push_failed) + "-1", dialogText());
        pressPositiveButton();
        prefs.edit().putString(Constants.PREF_PUSH_ID, pushId).commit();

        // With no active network info, the fetch stops at the no-network dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.manual_push_button);
        assertEquals(app.getString(R.string.no_network), dialogText());
    }

    @Test
    public void keepsTheInAppFlagShowsABroadcastPushAndOpensLinks() throws Exception {
        // With the permission screen not yet read, MainActivity starts PermissionActivity, and
        // IN_APP is set while it is in front.
        prefs.edit().putBoolean(Constants.READ_DONE_PERMISSION, false).commit();
        launch();
        assertTrue(prefs.getBoolean(Constants.IN_APP, false));
        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A push handed over by the transport while the tab shows reaches it through the broadcast.
        JSONObject content = new JSONObject().put("pgId", "pg-broadcast").put("sn", "SN0404").put("Url", gateway.url())
                .put("message", "").put("challenge", "c").put("otherInfo", new JSONObject(OTHER_INFO).put("Application", "Mail"))
                .put("requestTime", String.valueOf(System.currentTimeMillis() / 1000)).put("timeout", 30);
        // The push carries sn SN0404, which no stored profile has, and is handed straight to
        // catchPush while the tab is in front.
        PushManager.getInstance(app).catchPush(new PushData("Sign-in request: Mail", content.toString()));
        waitFor(() -> text(R.id.push_progress_title).equals("Sign-in request: Mail"));
        latestDialog().dismiss(); // no stored profile has its sn: confirm asks again to cancel
        click(R.id.confirm_button);
        assertEquals(app.getString(R.string.profile_not_found_message), dialogText());
        assertTrue(latestDialog().isShowing());

        String back = "https://rp.example/back";
        // A push link is parsed into the static pushFirstGeneration. The test expects the redirect
        // URL, the queryParam and the decoded data back from it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("idexpert://push?redirectUrl=" + Uri.encode(back)
                + "&data=eyJhIjoxfQ&queryParam=" + Uri.encode("k=v"))));
        assertEquals(back, MainActivity.pushFirstGeneration.getRedirectUrl());
        assertEquals("k=v", MainActivity.pushFirstGeneration.getQueryParam());
        assertEquals("{\"a\":1}", MainActivity.pushFirstGeneration.decode(MainActivity.pushFirstGeneration.getData()));

        String qrId = gateway.makeQr(SN, "Portal", OTHER_INFO);
        // A qrcode link with an empty pg and a qrId made at the gateway. Its lookup is polled
        // until PushVerifyActivity is started.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("idexpert://qrcode?pg=&qrId=" + qrId)));
        waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && PushVerifyActivity.class.getName().equals(started.getComponent().getClassName());
        });

        // Pausing clears IN_APP. The activity is resumed again because tearDown pauses the
        // controller itself.
        controller.pause();
        assertFalse(prefs.getBoolean(Constants.IN_APP, true));
        controller.resume();
    }

    @Test
    public void enablePushButtonRegistersWithdrawsAndReportsARefusedConnection() throws Exception {
        launch();
        // The push id is stored when the app starts. Enabling push must register this same id at
        // the gateway.
        String pushId = prefs.getString(Constants.PREF_PUSH_ID, null);
        assertTrue(activity.findViewById(R.id.push_progress_enable_button).isShown());

        click(R.id.push_progress_enable_button);
        waitFor(() -> pushId.equals(gateway.pushId(SN)) && ProfileManager.getInstance().getProfile(SN).isSandEnablePush());
        waitFor(() -> activity.findViewById(R.id.push_progress_enable_button).isShown());
        // The expected arguments are the profile's account and 0005 from SN0005.
        assertEquals(app.getString(R.string.push_enabled_message, "alice", "0005"), text(R.id.push_progress_message));

        // A second click withdraws the registration: the gateway forgets the push id and the
        // profile flag turns off.
        click(R.id.push_progress_enable_button);
        waitFor(() -> gateway.pushId(SN) == null && !ProfileManager.getInstance().getProfile(SN).isSandEnablePush());

        Profile stored = ProfileManager.getInstance().getProfile(SN);
        // A URL that refuses connections makes enabling fail with the connection_error dialog, and
        // the profile flag stays off.
        stored.setUrl(PushTestSupport.deadUrl());
        ProfileManager.getInstance().updateProfile(stored);
        waitFor(() -> activity.findViewById(R.id.push_progress_enable_button).isShown());
        click(R.id.push_progress_enable_button);
        waitFor(() -> dialogText().equals(app.getString(R.string.connection_error)));
        assertFalse(ProfileManager.getInstance().getProfile(SN).isSandEnablePush());
    }
}
