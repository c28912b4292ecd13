/*
 * Gives every subclassing activity the same lifecycle logging, window setup and touch screening.
 * onCreate reads two default preferences to decide on FLAG_SECURE and orientation. onStart pads a
 * root view around the system bars through applyWindowInsets, which uses the two bar-height
 * lookups and setImmersiveMode. dispatchTouchEvent keeps its overlay count and one-time toast in
 * static fields, so they are shared by all activities in the process rather than kept per screen.
 */
package com.miterio.idexpert_h.controller.Extends;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.util.PopupUtils;
import com.miterio.idexpert_h.model.util.Utility;

import app.logging.AppLogger;

public class BaseActivity extends AppCompatActivity {

    /**
     * Once true, dispatchTouchEvent skips every flag check for the rest of the process, so the
     * toast appears at most once.
     */
    private static boolean overlayAlertShown = false;

    /**
     * Raised by both fully and partially obscured detections and never reset, but only the fully
     * obscured branch compares it with the threshold of 2.
     */
    private static int overlayDetectCount = 0;

    // Detects touches delivered while another app's window overlays this one.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!overlayAlertShown) {
            int action = event.getActionMasked();
            // Only gesture starts and cancellations are screened; moves and lifts go straight to
            // super.
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                int securityCheckToast = 1;
                // A detection counts only when Utility.isFastDoubleClick returns false. One
                // counted partial detection (count 1) followed by a counted fully obscured touch
                // (count 2) shows the toast.
                if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                    if (!Utility.isFastDoubleClick()) {
                        overlayDetectCount++;
                        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1,
                                String.format("(%d) Detected other apps overlaying IDExpert APP. Please close them for security.", securityCheckToast));

                        if (overlayDetectCount >= 2) {
                            overlayAlertShown = true;
                            PopupUtils.showToast(this, getString(R.string.W, securityCheckToast), Toast.LENGTH_LONG);
                        }
                    }
                }
                // This flag exists from API 29 and the branch only counts and logs, so a count
                // that reaches 2 here shows the toast on the next fully obscured touch.
                securityCheckToast = 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
                        if (!Utility.isFastDoubleClick()) {
                            overlayDetectCount++;
                            AppLogger.getInstance().log(AppLogger.LogCategory.View, 1,
                                    String.format("(%d) Detected other apps overlaying IDExpert APP. Please close them for security.", securityCheckToast));
                        }
                    }
                }
            }
        }
        // The event is always passed on, so detection never blocks input.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onCreate"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "SCREENSHOT" key, the same text as Constants.SCREENSHOT, reads as false, so
        // windows are secure unless screenshots were allowed. Both settings are read only at
        // creation.
        boolean setAllowScreenShot = prefs.getBoolean("SCREENSHOT", false);
        if (!setAllowScreenShot) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        // True leaves rotation to the system; false or a missing key locks portrait.
        boolean setScreenOrientation = prefs.getBoolean("SCREEN_ORIENTATION", false);
        if (setScreenOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onDestroy"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onPause"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onResume"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onStart"));
        // Runs on every start, and setPadding replaces the old padding instead of adding to it, so
        // repeated starts do not stack. Bottom padding is requested only when view a is absent,
        // and the status bar is never hidden from here.
        if ((this.findViewById(R.id.P) != null)) {
            if (this.findViewById(R.id.a) != null) {
                applyWindowInsets(R.id.P, false, false);
            } else {
                applyWindowInsets(R.id.P, true, false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        String activityName = getClass().getSimpleName();
        AppLogger.getInstance().log(AppLogger.LogCategory.View, 1, String.format("%s.%s", activityName, "onStop"));
    }

    /**
     * getIdentifier returns 0 when the platform defines no such dimension, so the height falls
     * back to 0 and no padding is added.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Both branches lay content out behind the status bar with stable insets; enable only clears
     * (true) or sets (false) the light-status-bar flag. Flags are ORed onto the current value, so
     * bits set elsewhere are kept.
     */
    private void setImmersiveMode(boolean enable) {
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        if (!enable) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    protected void applyWindowInsets(int layoutResId, boolean hideNavigation, boolean hideStatusBar) {
        View rootView = findViewById(layoutResId);
        // Below API 35 nothing changes, neither padding nor flags. From 35 on, left and right
        // padding are reset to 0, and the flags change even when the view is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (rootView != null) {
                if (hideNavigation) {
                    rootView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
                } else {
                    rootView.setPadding(0, getStatusBarHeight(), 0, 0);
                }
            }
            setImmersiveMode(hideStatusBar);
        }
    }
}
