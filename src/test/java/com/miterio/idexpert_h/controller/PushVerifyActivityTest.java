package com.miterio.idexpert_h.controller;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.SN;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.dialogText;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.pressPositiveButton;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.pushFailureMessage;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.recordByQrId;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gateway.PushGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** A QR link opened on MainActivity, shown and answered on PushVerifyActivity, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushVerifyActivityTest {
    /**
     * Session otherInfo whose values the first test expects to see, with underscores in the
     * display turned into spaces (PC_7 is shown as PC 7) while the stored record keeps the raw
     * values.
     */
    private static final String OTHER_INFO = "{\"PC_Name\":\"PC_7\",\"Client_IP\":\"10.0.0.8\",\"Operator_IP\":\"10.0.0.9\","
            + "\"Application_IP\":\"10.0.0.10\",\"Redirect_Url\":\"https://rp.example/back\"}";

    private Application app;
    private PushGateway gateway;
    private Profile profile;
    /**
     * Only verifyDataWithoutChallengeAlerts creates this server, so it stays null in every other
     * test and tearDown checks for that.
     */
    private HttpServer other;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushTestSupport.markPermissionsRead();
        gateway = PushGateway.start(0);
        // The profile is only stored when open runs, so a test can change its settings here and
        // still have them take effect.
        profile = PushTestSupport.addProfile(gateway);
    }

    @After
    public void tearDown() {
        gateway.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    /** Opens the link on MainActivity with the profile stored and selected; returns MainActivity. */
    private MainActivity open(String link) {
        // Storing here rather than in setUp lets each test body change the profile first.
        PushTestSupport.storeAndSelectProfile(profile);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** A QR session made at the gateway, opened by its link until PushVerifyActivity shows it. */
    private PushVerifyActivity verify(String qrId) throws InterruptedException {
        // An empty pg value is accepted: only a missing pg gives the -100 alert in
        // unusableLinksShowTheirAlerts.
        MainActivity main = open("idexpert://qrcode?pg=&qrId=" + qrId);
        Intent started = PushTestSupport.waitForStartedActivity(main);
        // Building PushVerifyActivity from this same intent hands it whatever extras MainActivity
        // attached.
        assertEquals(PushVerifyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PushVerifyActivity.class, started).setup().get();
    }

    private void answered(PushVerifyActivity activity, String qrId, String state, String status) throws InterruptedException {
        // Both conditions are polled together because the local record can appear only after the
        // activity has begun finishing.
        waitFor(() -> activity.isFinishing() && recordByQrId(qrId) != null);
        // The gateway and the local record use different words for the same outcome, for example
        // "confirmed" against "confirm".
        assertEquals(state, gateway.state(qrId).state());
        assertEquals(status, recordByQrId(qrId).getStatus());
    }

    private void answerCode(PushVerifyActivity activity, String code) {
        activity.findViewById(R.id.btConfirm).performClick();
        // With verify protection on, Confirm opens the code dialog rather than answering at once,
        // so the code is typed into that dialog.
        PushTestSupport.typeIntoDialog(R.id.views_protection_input, code);
    }

    @Test
    public void showsTheRequestThenConfirmSignsAndCancelCancels() throws Exception {
        String qrId = gateway.makeQr(SN, "Web_Portal", OTHER_INFO);
        PushVerifyActivity activity = verify(qrId);
        String shown = PushTestSupport.viewText(activity, R.id.push_progress_message);
        // Web_Portal is displayed as Web Portal, alice comes from the gateway profile, and the
        // QPin label is joined to the qrId with a colon.
        for (String part : new String[]{"Web Portal", "alice", "PC 7", "10.0.0.8", "10.0.0.9", "10.0.0.10",
                app.getString(R.string.push_qpin) + ":" + qrId, "https://rp.example/back"}) {
            assertTrue(shown, shown.contains(part));
        }
        // The push_time string is formatted with a regex group in place of its argument, which
        // captures the date and time tokens shown in the text.
        Matcher time = Pattern.compile(app.getString(R.string.push_time, "(\\S+ \\S+)")).matcher(shown);
        assertTrue(shown, time.find());
        long shownMs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.group(1)).getTime();
        // The displayed time must be within a minute of now, so it reflects when the request
        // arrived rather than a fixed value.
        assertTrue(shown, Math.abs(System.currentTimeMillis() - shownMs) < 60_000);

        activity.findViewById(R.id.btConfirm).performClick();
        answered(activity, qrId, "confirmed", "confirm");
        assertTrue(gateway.state(qrId).signatureValid());
        // The signed record keeps otherInfo raw, adding the session's Application name beside the
        // original keys.
        JSONObject otherInfo = new JSONObject(recordByQrId(qrId).getContent()).getJSONObject("otherInfo");
        assertEquals("Web_Portal", otherInfo.getString("Application"));
        assertEquals("PC_7", otherInfo.getString("PC_Name"));
        assertEquals("10.0.0.8", otherInfo.getString("Client_IP"));

        String second = gateway.makeQr(SN, "Mail", OTHER_INFO);
        PushVerifyActivity next = verify(second);
        next.findViewById(R.id.btCancel).performClick();
        answered(next, second, "cancelled", "cancel");
    }

    @Test
    public void verificationCodeFailsThreeTimesThenTheRightCodeConfirms() throws Exception {
        // In these tests state 2 goes with the code dialog and state 1 with the biometric prompt.
        profile.setEnableVerifyProtection(1);
        profile.setVerificationState(2);
        profile.setVerificationCode("2468");
        String first = gateway.makeQr(SN, "Portal", OTHER_INFO);
        PushVerifyActivity activity = verify(first);
        // Each wrong code shows verification_failed. After the third failure the request is
        // answered as cancelled without further input.
        for (int i = 0; i < 3; i++) {
            answerCode(activity, "1111");
            assertEquals(app.getString(R.string.verification_failed), dialogText());
            pressPositiveButton();
        }
        answered(activity, first, "cancelled", "cancel");

        // A fresh session shows that the earlier failures do not stop the right code from
        // confirming.
        String second = gateway.makeQr(SN, "Portal", OTHER_INFO);
        PushVerifyActivity next = verify(second);
        answerCode(next, "2468");
        answered(next, second, "confirmed", "confirm");
    }

    @Test
    public void biometricPromptSuccessConfirms() throws Exception {
        PushTestSupport.enrolStrongBiometric();
        profile.setEnableVerifyProtection(1);
        profile.setVerificationState(1);
        String qrId = gateway.makeQr(SN, "Portal", OTHER_INFO);
        PushVerifyActivity activity = verify(qrId);
        activity.findViewById(R.id.btConfirm).performClick();
        // The prompt must be showing before the shadow can authenticate its current session.
        PushTestSupport.waitForBiometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        answered(activity, qrId, "confirmed", "confirm");
        assertTrue(gateway.state(qrId).signatureValid());
    }

    @Test
    public void fingerprintSettingWithoutAUsableFingerprintOffersSettings() throws Exception {
        PushTestSupport.defaultPreferences().edit().putBoolean("ENABLE_FINGERPRINT", true).commit();
        // Biometric hardware is present but cannot authenticate, so Confirm shows the unavailable
        // dialog and stays enabled for another try.
        PushTestSupport.enrolStrongBiometric().setCanAuthenticate(false); // none enrolled
        PushVerifyActivity activity = verify(gateway.makeQr(SN, "Portal", OTHER_INFO));
        activity.findViewById(R.id.btConfirm).performClick();
        assertEquals(app.getString(R.string.biometric_unavailable_message), dialogText());
        assertTrue(activity.findViewById(R.id.btConfirm).isEnabled());
    }

    @Test
    public void unusableLinksShowTheirAlerts() {
        // Each link fails a different check: a missing pg gives -100, a missing qrId gives -104,
        // and a pg containing a slash gives -103.
        open("idexpert://qrcode?qrId=qr1");
        assertEquals(app.getString(R.string.views_match_failed, -100, "not found params:pg"), dialogText());
        open("idexpert://qrcode?pg=");
        assertEquals(app.getString(R.string.views_match_failed, -104, "not found params:qrId"), dialogText());
        open("idexpert://qrcode?pg=a/b&qrId=qr1");
        assertEquals(app.getString(R.string.views_match_failed, -103, "Not support content"), dialogText());
    }

    @Test
    public void verifyDataWithoutChallengeAlerts() throws Exception {
        // The verifyData payload is base64url JSON with an application and a timeStamp but no
        // challenge field.
        String data = Base64.getUrlEncoder().encodeToString("{\"application\":\"Portal\",\"timeStamp\":1}".getBytes(StandardCharsets.UTF_8));
        byte[] answer = ("{\"code\":0,\"message\":\"ok\",\"verifyData\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8);
        // Port 0 makes the system choose a free port. The handler returns the same fixed answer
        // for any path.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        other.start();
        // Pointing the profile's pgUrl at this server sends the fetch here, and the answer is
        // rejected with -102.
        profile.setPgUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/");
        open("idexpert://qrcode?pg=&qrId=qr1");
        waitFor(() -> dialogText().equals(app.getString(R.string.views_match_failed, -102, "Not support content")));
    }

    @Test
    public void gatewayErrorsOnFetchAndSendShowTheFailureDialog() throws Exception {
        String qrId = gateway.makeQr(SN, "Portal", OTHER_INFO);
        // Uri.encode keeps the "&isFidoToken=false" inside the qrId value, so the gateway receives
        // one unknown qrId and the fetch fails with 66104.
        open("idexpert://qrcode?pg=&qrId=" + Uri.encode(qrId + "&isFidoToken=false")); // one qrId, unknown
        waitFor(() -> dialogText().equals(pushFailureMessage(66104)));

        // The wrong push key lets the fetch succeed but makes the signed answer fail with 66101,
        // leaving the gateway session pending.
        profile.setPushKey("not-the-key");
        PushVerifyActivity activity = verify(qrId);
        activity.findViewById(R.id.btConfirm).performClick();
        waitFor(() -> dialogText().equals(pushFailureMessage(66101)));
        assertEquals("pending", gateway.state(qrId).state());
        // Dismissing the failure dialog finishes the activity.
        pressPositiveButton();
        assertTrue(activity.isFinishing());
    }
}
