package com.miterio.idexpert_h.model.util.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.MainActivity;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.manager.RecordManager;
import com.miterio.idexpert_h.model.util.SendDataTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import gateway.PushGateway;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Shared by the push tests: a profile on the gateway stand-in, waiting for main-looper callbacks, dialogs, records. */
public final class PushTestSupport {

    public static final String SN = "SN0001";
    public static final String PUSH_KEY = "push-key-0001";
    /** A 200 m geofence around the office at 25.033, 121.565. */
    public static final String OFFICE_GEOFENCE = "[{\"latitude\":25.033,\"longitude\":121.565,\"radius\":200,\"markName\":\"Office\"}]";

    private PushTestSupport() {
    }

    /** Loops the main looper until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static Profile addProfile(PushGateway gateway) {
        return addProfile(gateway, SN, PUSH_KEY);
    }

    /** The profile sn of alice on the gateway and on the phone, its url and pgUrl pointing at the gateway. */
    public static Profile addProfile(PushGateway gateway, String sn, String pushKey) {
        gateway.addProfile(sn, pushKey, "alice");
        Profile profile = new Profile();
        profile.setSn(sn);
        profile.setAccount("alice");
        profile.setPushKey(pushKey);
        profile.setUrl(gateway.url());
        profile.setPgUrl(gateway.url());
        ProfileManager.getInstance().updateProfile(profile);
        return profile;
    }

    /** Stores the profile as it is now and makes it the selected one. */
    public static void storeAndSelectProfile(Profile profile) {
        ProfileManager.getInstance().updateProfile(profile);
        profile.setSelected(defaultPreferences());
    }

    /** The phone has a strong biometric enrolled; returns its shadow, to take it away later. */
    public static ShadowBiometricManager enrolStrongBiometric() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return biometrics;
    }

    /** The location permission granted and the GPS at the given place; returns the location, to move it later. */
    public static Location grantLocationAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        return here;
    }

    public static SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Marks the permission screen as read, so MainActivity does not open it; returns the default preferences. */
    public static SharedPreferences markPermissionsRead() {
        SharedPreferences prefs = defaultPreferences();
        prefs.edit().putBoolean(Constants.READ_DONE_PERMISSION, true).commit();
        return prefs;
    }

    /** The push state is process-wide: no push left from an earlier test, none left for a later one. */
    public static void forgetPushes() {
        PushVerification.state = PushVerification.STATE.NORMAL;
        MainActivity.pushFirstGeneration = null;
        forgetQueuedPushes();
    }

    /**
     * Drops the current push and every queued one, and a replying flag that an answer still on its
     * way when the test ended left set.
     */
    public static void forgetQueuedPushes() {
        PushManager pushManager = PushManager.getInstance(RuntimeEnvironment.getApplication());
        pushManager.setReplying(false);
        do {
            pushManager.clean();
        } while (pushManager.generatePushVerification() != null);
    }

    /** Loops until the gateway holds the push or QR request in the given state. */
    public static void waitForGatewayState(PushGateway gateway, String id, String state) throws InterruptedException {
        waitFor(() -> state.equals(gateway.state(id).state()));
    }

    public static void waitForBiometricPrompt() throws InterruptedException {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    /** Loops until the activity starts another; returns the intent it started. */
    public static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static String viewText(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog's message, "" while there is none. */
    public static String dialogText() {
        AlertDialog dialog = latestDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void pressPositiveButton() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the latest dialog's input field and presses its positive button. */
    public static void typeIntoDialog(int inputId, String text) {
        ((EditText) latestDialog().findViewById(inputId)).setText(text);
        pressPositiveButton();
    }

    /** The message of a push or QR answer the gateway refused with the code. */
    public static String pushFailureMessage(int code) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(R.string.push_failure_prefix) + code + app.getString(R.string.push_failure_suffix);
    }

    public static PushData recordByPgId(String pgId) {
        return findRecord(PushData::getPgId, pgId);
    }

    public static PushData recordByQrId(String qrId) {
        return findRecord(PushData::getQrId, qrId);
    }

    private static PushData findRecord(Function<PushData, String> idOf, String id) {
        for (PushData record : RecordManager.getInstance().getRecords()) {
            if (id.equals(idOf.apply(record))) {
                return record;
            }
        }
        return null;
    }

    /** Fetches the pending push of SN the way the push tab's manual fetch does. */
    public static PushData fetchPush(String url, String pushId) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        new SendDataTask(url, "operation=get_unverified_push&sn=" + SN + "&pushId=" + pushId)
                .postWithHolder(5000, null, result -> answer[0] = result, (code, message) -> {
                    throw new AssertionError(message + "(" + code + ")");
                });
        waitFor(() -> answer[0] != null);
        return new PushData(answer[0].optString("pushTitle"), answer[0].optString("pushContent"));
    }

    /** A local URL nothing listens on. */
    public static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/PushGateway/PS";
        }
    }

    /** Records every holder call as text, in order. */
    public static class RecordingHolder implements PushVerification.PushVerificationHolder {
        public final List<String> calls = new ArrayList<>();
        public PushData push;

        @Override public void show(long timeout) { calls.add("show " + timeout); }
        @Override public void update(long timeout) { calls.add("update " + timeout); }
        @Override public void timeout(PushData push) { this.push = push; calls.add("timeout"); }
        @Override public void replySuccess(PushData push, JSONObject response) { this.push = push; calls.add("success"); }
        @Override public void replyError(PushData push, PushVerifyError error) { this.push = push; calls.add("error " + error); }
        @Override public void replyFailed(PushData push, int code, String message) { this.push = push; calls.add("failed " + code); }
        @Override public void replyComplete() { calls.add("complete"); }
        @Override public void reset() { calls.add("reset"); }
        @Override public void disableView() { calls.add("disable"); }
        @Override public void fidoCancel() { calls.add("fidoCancel"); }
        @Override public void fidoFailed(com.miterio.idexpert_h.model.fido.FidoError error, String message) { calls.add("fidoFailed " + error.getErrorCode()); }

        public boolean has(String call) {
            return calls.contains(call);
        }
    }
}
