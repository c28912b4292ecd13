/*
 * Robolectric tests of PermissionActivity and of the window guard BaseActivity gives each
 * activity. MainActivity opens PermissionActivity while READ_DONE_PERMISSION is false, and setUp
 * ensures that by resetting the log singletons, clearing the flag and forgetting pushes. startMain
 * builds MainActivity, records which activity it started and destroys it again, so a test can see
 * whether the screen would open. The tests cover agreeing with the permission granted, denial with
 * its settings and not-now choices, exit and back, the secure-window and orientation preferences
 * with their lifecycle log lines, and the warning for touches through an overlay.
 */
package com.miterio.idexpert_h.controller;

import static com.miterio.idexpert_h.model.util.push.PushTestSupport.dialogText;
import static com.miterio.idexpert_h.model.util.push.PushTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import java.util.ArrayList;
import java.util.List;

import app.logging.AppLoggerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The notification permission screen, and the screen guard that BaseActivity gives every activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppLoggerTest.newProcess();
        prefs = PushTestSupport.defaultPreferences();
        prefs.edit().putBoolean(Constants.READ_DONE_PERMISSION, false).commit();
        PushTestSupport.forgetPushes();
    }

    /** MainActivity's start, returning the activity it opened, or null. */
    private Intent startMain() {
        // setup() runs the create-to-resume steps, which is when MainActivity decides whether to
        // start the permission screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        return started;
    }

    private void click(PermissionActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Agree, with the request the launcher makes answered as denied. */
    private void agreeAndDeny(PermissionActivity activity) {
        // Clicking p makes the activity request the permission. The request code is read back from
        // the shadow rather than fixed in the test.
        click(activity, R.id.p);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity).clearNextStartedActivities(); // the system's request screen
        // Answers the request the activity made as denied, then drains the looper so the dialog it
        // shows exists.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartOpensTheScreenAndAgreeingWithThePermissionGrantedEndsIt() {
        Intent started = startMain();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // Granted before the screen is built, so agreeing finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();

        click(activity, R.id.p);
        // Agreeing sets the flag and finishes with result 103, so a second startMain starts
        // nothing.
        assertTrue(prefs.getBoolean(Constants.READ_DONE_PERMISSION, false));
        assertEquals(103, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(startMain());
    }

    @Test
    public void denialOffersSettingsOrNotNowAndExitAndBackKeepTheScreen() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // o starts the home screen rather than finishing, and back does not finish the screen
        // either.
        click(activity, R.id.o);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        agreeAndDeny(activity);
        // After the first denial the dialog shows p2 with s1 on the positive button. That button
        // opens this package's notification settings, and the flag stays false.
        assertEquals(activity.getString(R.string.p2), dialogText());
        assertEquals(activity.getString(R.string.s1), latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        PushTestSupport.pressPositiveButton();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(activity.isFinishing());
        assertFalse(prefs.getBoolean(Constants.READ_DONE_PERMISSION, false));

        agreeAndDeny(activity);
        // A second denial's negative button, S1, sets the flag and finishes with 103 all the same.
        assertEquals(activity.getString(R.string.S1), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(Constants.READ_DONE_PERMISSION, false));
        assertEquals(103, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private List<String> viewLog() {
        // Ordered by id so the lifecycle lines come back in the order they were written.
        return AppLoggerTest.query("SELECT message FROM Log WHERE message LIKE '[View] %' ORDER BY id");
    }

    @Test
    public void screenshotsAndRotationFollowThePreferencesAndEachStepIsLogged() {
        ActivityController<PermissionActivity> locked = Robolectric.buildActivity(PermissionActivity.class).setup();
        // With no preferences set, the window has FLAG_SECURE and portrait orientation.
        assertTrue((locked.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, locked.get().getRequestedOrientation());
        locked.pause().stop().destroy();
        List<String> steps = new ArrayList<>();
        // Each of the six lifecycle steps is expected once, in this order, prefixed with the
        // activity's name.
        for (String step : new String[]{"onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"}) {
            steps.add("[View] PermissionActivity." + step);
        }
        assertEquals(steps, viewLog());

        // With both preferences true, FLAG_SECURE is absent and orientation is left unspecified.
        prefs.edit().putBoolean("SCREENSHOT", true).putBoolean("SCREEN_ORIENTATION", true).commit();
        PermissionActivity free = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(0, free.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, free.getRequestedOrientation());
    }

    private static void obscuredTouch(PermissionActivity activity) throws InterruptedException {
        Thread.sleep(600); // two touches within 500 ms count as one
        // Builds a one-pointer ACTION_DOWN carrying FLAG_WINDOW_IS_OBSCURED, the flag set when
        // another window covers this one.
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pointer, coords,
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED));
    }

    @Test
    public void overlaidTouchesWarnOnceAfterTheSecond() throws Exception {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        String line = "[View] (1) Detected other apps overlaying IDExpert APP. Please close them for security.";
        // The first obscured touch is only logged. The second shows the long W toast with count 1.
        // After the third, the toast count is still one and the line has been logged twice.
        obscuredTouch(activity);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, viewLog().stream().filter(line::equals).count());

        obscuredTouch(activity);
        assertEquals(activity.getString(R.string.W, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        obscuredTouch(activity);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, viewLog().stream().filter(line::equals).count());
    }
}
