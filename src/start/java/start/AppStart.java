// Starts the app on the host: the push gateway stand-in on 127.0.0.1, IDExpertApplication and the launcher
// activity under Robolectric, then prints what the push tab shows. Run: mvn -q test -Dtest=AppStart
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.manager.ProfileManager;

import java.util.function.BooleanSupplier;

import gateway.PushGateway;
import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives the host JVM the Android framework, the app's manifest and its resources. The
 * single method runs the whole start-up and prints what it sees instead of asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the gateway bind any free port. Its url() then serves as both the profile's
        // server url and its push gateway url, so the app's requests in this run reach it.
        PushGateway gateway = PushGateway.start(0);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("gateway: " + gateway.url());
        System.out.println("application: " + app.getClass().getName());
        // Installed before any profile or activity code runs, because a plain host JVM has no
        // AndroidKeyStore provider of its own.
        AndroidKeyStoreProvider.install();

        // A sample profile, stored as the app stores one, known to the gateway with one push pending.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the flag is already stored when the launcher activity
        // reads the preferences.
        prefs.edit().putBoolean(Constants.READ_DONE_PERMISSION, true).commit();
        Profile p = new Profile();
        p.setSn("SN000123");
        p.setAccount("alice");
        p.setPushKey("sample-push-key");
        p.setUrl(gateway.url());
        p.setPgUrl(gateway.url());
        p.setCanUseManual(true);
        // The profile is stored through ProfileManager before setSelected records it. The gateway
        // is then given the same serial number, push key and account, so the app's requests match
        // a profile it knows.
        ProfileManager.getInstance().updateProfile(p);
        p.setSelected(prefs);
        gateway.addProfile(p.getSn(), p.getPushKey(), p.getAccount());
        // One pending push for this serial number, so the manual fetch below finds something. Its
        // JSON payload carries a PC name and a client IP.
        gateway.makePush(p.getSn(), "Portal", null, "{\"PC_Name\":\"PC-7\",\"Client_IP\":\"10.0.0.8\"}", null, 60);

        // The launcher activity, found through the manifest's launcher intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that answers the launcher intent. Its class is loaded by
        // reflection and set on the intent, so the activity built is the one the manifest
        // declares. setup() takes it through create, start and resume until it is visible.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // A supplier that is never true makes idle use the whole 300 ms, so main-thread work
        // posted during start-up runs before the first print.
        idle(() -> false, 300);
        print("launcher " + info.name + ", push tab as it first shows", activity);

        View manual = activity.findViewById(R.id.manual_push_button);
        manual.performClick();
        // The wait ends early once the countdown view is shown. If it never shows, the tree is
        // printed anyway after 5 s. The cast on the next line needs the manual button to be a
        // TextView subclass such as Button.
        idle(() -> activity.findViewById(R.id.push_progress_countdown).isShown(), 5000);
        print("after pressing \"" + ((TextView) manual).getText() + "\" (one push pending at the gateway)", activity);
        gateway.stop();
    }

    /** Runs the main looper until done or ms pass. */
    private static void idle(BooleanSupplier done, long ms) throws InterruptedException {
        // The do-while always idles at least once, even when done is already true or ms is 0. Each
        // round drains the main looper and then sleeps 10 ms so background threads can post their
        // results. For example, 300 ms with a never-true supplier gives about 30 rounds.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        walk(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk. A view that is not shown, either itself or through a hidden ancestor, is
     * skipped together with its whole subtree.
     */
    private static void walk(View v) {
        if (!v.isShown()) {
            return;
        }
        String line = null;
        // Buttons are tested before TextView because Button extends TextView. An ImageButton has
        // no text, so its content description is used, and the enabled state is appended in both
        // cases.
        if (v instanceof Button || v instanceof ImageButton) {
            CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            line = "[button] " + label + (v.isEnabled() ? " (enabled)" : " (disabled)");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line = ((TextView) v).getText().toString().strip();
        }
        if (line != null) {
            // resource ids only, not View.NO_ID or generated ones
            String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            // Later lines of multi-line text are indented by the prefix width so they line up
            // under the first line. With "title: " (7 chars), each later line starts with 2 + 7
            // spaces.
            System.out.println("  " + id + line.replace("\n", "\n  " + " ".repeat(id.length())));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i));
            }
        }
    }
}
