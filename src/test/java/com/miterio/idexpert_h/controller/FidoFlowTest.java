/*
 * Runs the app's FIDO push and QR flows against a local PushGateway. setUp stores and selects a
 * profile marked as a FIDO token and enrols a key for it, so the gateway holds the phone's key ID
 * and public key. Each test makes a request at the gateway and delivers it through PushManager, a
 * notification's intent or a deep link. It then resolves the biometric prompt and waits for the
 * gateway to record the outcome, while failures are checked through the dialog text the app shows.
 * tearDown stops the gateway, forgets queued pushes and closes any MainActivity that was built.
 */
package com.miterio.idexpert_h.controller;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.SN;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.dialogText;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.pushFailureMessage;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitFor;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitForBiometricPrompt;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.waitForGatewayState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.fido.FidoAuthenticatorTest;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import java.security.KeyPairGenerator;
import java.time.Duration;

import app.logging.AppLoggerTest;
import gateway.PushGateway;
import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** A FIDO-token profile enrolled through the ASM, answering pushes and QR requests through the prompt. */
@RunWith(RobolectricTestRunner.class)
public class FidoFlowTest {
    /**
     * The three preference files that an unreadable registration must empty. The last test fills
     * each with a value that cannot be parsed.
     */
    private static final String[] STORES = {"0076#0001_data", "0076#0003_data", "0076#9001_data"};

    private Application app;
    private PushGateway gateway;
    private String keyId;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        AppLoggerTest.newProcess(); // the log database of this test's files dir, for the log upload
        app = RuntimeEnvironment.getApplication();
        PushTestSupport.markPermissionsRead();
        gateway = PushGateway.start(0);
        Profile profile = PushTestSupport.addProfile(gateway);
        profile.setFidoToken(true);
        profile.setFidoName("alice-fido");
        PushTestSupport.storeAndSelectProfile(profile);
        // Enrolment runs on a separate plain FragmentActivity before any app screen exists. It
        // returns the key ID the gateway now knows for SN, which the last test reuses.
        keyId = FidoAuthenticatorTest.enrol(Robolectric.buildActivity(FragmentActivity.class).setup().get(), gateway, SN);
    }

    @After
    public void tearDown() {
        gateway.stop();
        PushTestSupport.forgetQueuedPushes();
        if (main != null) {
            // The lifecycle is walked down so the activity is destroyed before the next test.
            main.pause().stop().destroy();
        }
    }

    /** A push made at the gateway, fetched and handed to PushManager as the push transport would. */
    private String catchPush() throws Exception {
        String pgId = gateway.makePush(SN, "Portal", null, null, null, 30);
        // The push is fetched from the gateway and handed straight to catchPush, so no real push
        // service is involved.
        PushManager.getInstance(app).catchPush(PushTestSupport.fetchPush(gateway.url(), ""));
        return pgId;
    }

    @Test
    public void pushOnTheTabIsConfirmedAndAFailedPromptShowsTheFidoErrorWithLogUpload() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String first = catchPush();
        waitForBiometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForGatewayState(gateway, first, "confirmed");
        // The gateway verified the signature against the enrolled public key.
        assertTrue(gateway.state(first).signatureValid());

        String second = catchPush();
        waitForBiometricPrompt();
        // A lockout cancels the request at the gateway and shows the locked message. Pressing the
        // positive button then starts a share chooser for the log upload.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "locked");
        waitForGatewayState(gateway, second, "cancelled");
        waitFor(() -> dialogText().contains(app.getString(R.string.fido_error_locked_message)));
        PushTestSupport.pressPositiveButton();
        // getNextStartedActivity returns the intent MainActivity started, and its action must be
        // ACTION_CHOOSER.
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void pushOnPushSIActivityFromTheNotificationIsConfirmed() throws Exception {
        String pgId = catchPush();
        // With no screen open, catchPush leaves a notification. Its content intent's saved intent
        // is used to build PushSIActivity directly.
        Intent intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                .get(0).contentIntent).getSavedIntent();
        PushSIActivity activity = Robolectric.buildActivity(PushSIActivity.class, intent).setup().get();
        activity.findViewById(R.id.n).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the prompt follows the tap by a second
        waitForBiometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForGatewayState(gateway, pgId, "confirmed");
    }

    /** The QR link opened on MainActivity, until PushVerifyActivity shows the request. */
    private PushVerifyActivity openQr(String qrId) throws InterruptedException {
        // Any earlier MainActivity is torn down first, so each QR link gets a fresh activity and
        // the started-activity wait sees only its intent.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The deep link carries an empty pg and the QR ID. Robolectric does not launch the
        // activity MainActivity starts, so PushVerifyActivity is built by hand from that intent.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("idexpert://qrcode?pg=&qrId=" + qrId))).setup();
        Intent started = PushTestSupport.waitForStartedActivity(main.get());
        PushVerifyActivity activity = Robolectric.buildActivity(PushVerifyActivity.class, started).setup().get();
        // Confirming on the verify screen is what raises the biometric prompt.
        activity.findViewById(R.id.btConfirm).performClick();
        return activity;
    }

    @Test
    public void qrRequestIsConfirmedAndAnotherKeyIsRefusedAndAnUnreadableStoreIsCleared() throws Exception {
        String qrId = gateway.makeQr(SN, "Portal", null);
        PushVerifyActivity activity = openQr(qrId);
        waitForBiometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForGatewayState(gateway, qrId, "confirmed");
        // Success finishes the verify activity.
        waitFor(activity::isFinishing);

        // The gateway holds another public key for the phone's key id: the signature does not verify.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        gateway.registerFido(SN, null, keyId, Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        String refused = gateway.makeQr(SN, "Portal", null);
        openQr(refused);
        waitForBiometricPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> dialogText().equals(pushFailureMessage(66101)));
        // The app shows the failure for that code, while the request stays pending at the gateway
        // rather than being confirmed or cancelled.
        assertEquals("pending", gateway.state(refused).state());

        // Unreadable registrations (CGException 25050) clear the three stores.
        for (String store : STORES) {
            // Each store gets "[" under key k, which the registration read cannot parse. commit
            // writes it before the next QR request.
            app.getSharedPreferences(store, 0).edit().putString("k", "[").commit();
        }
        openQr(gateway.makeQr(SN, "Portal", null));
        waitFor(() -> dialogText().contains("25050"));
        for (String store : STORES) {
            // Every store must be empty afterwards, including the key k written above.
            assertTrue(store, app.getSharedPreferences(store, 0).getAll().isEmpty());
        }
    }
}
