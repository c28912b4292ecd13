/*
 * Tests PushManager's queue of received pushes. catchPush queues a push, and the first test shows
 * it only queues while another push is being answered. generatePushVerification takes the newest
 * queued push and keeps it current until clean. updatePush, getLast and refresh hand answered or
 * expired pushes to a consumer. downloadTimeoutHistory asks the last record's gateway for history.
 * PushManager is a singleton shared across tests, so tearDown resets it and removes every push
 * made by push().
 */
package com.miterio.idexpert_h.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.util.push.PushTestSupport;

import java.util.ArrayList;
import java.util.List;

import gateway.PushGateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private Application app;
    private PushManager pushManager;
    /**
     * Every push built by the helper, so tearDown can remove it from the shared manager.
     */
    private final List<PushData> caught = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pushManager = PushManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Replying is cleared before clean, so the next test does not start in the replying state.
        pushManager.setReplying(false);
        pushManager.clean();
        for (PushData push : caught) {
            pushManager.removePush(push);
        }
    }

    private PushData push(String pgId) throws Exception {
        PushData push = new PushData("Sign-in request",
                new JSONObject().put("pgId", pgId).put("sn", "SN1").put("message", "Portal").toString());
        caught.add(push);
        return push;
    }

    private void setInApp(boolean inApp) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.IN_APP, inApp).commit();
    }

    @Test
    public void catchPushWhileAnotherIsBeingAnsweredOnlyQueuesIt() throws Exception {
        // While replying, catchPush sends no broadcast, starts no activity and posts no
        // notification, but still queues the push.
        pushManager.setReplying(true);
        PushData push = push("pg1");
        pushManager.catchPush(push);

        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        pushManager.setReplying(false);
        // Once replying ends, the queued push becomes the one to verify.
        assertSame(push, pushManager.generatePushVerification().getPush());
    }

    @Test
    public void queuedPushesAreTakenLatestFirstAndHandedOverWhenDone() throws Exception {
        setInApp(true); // shown by broadcast
        // An empty queue gives no verification.
        assertNull(pushManager.generatePushVerification());
        PushData older = push("pg1");
        PushData newer = push("pg2");
        pushManager.catchPush(older);
        pushManager.catchPush(newer);

        // newer was caught last, so it is taken first.
        assertSame(newer, pushManager.generatePushVerification().getPush());
        assertSame(newer, pushManager.generatePushVerification().getPush()); // current until clean()
        assertSame(newer, pushManager.getPush());

        // answered while the app was locked: kept until a holder records it
        pushManager.updatePush(newer);
        pushManager.clean();
        List<PushData> handed = new ArrayList<>();
        // getLast returns the push still queued, and passes the answered newer push to the
        // consumer.
        assertSame(older, pushManager.getLast(handed::add));
        assertEquals(List.of(newer), handed);

        // a queued push past its time is handed over as "timeout"
        older.setReceiveTime(System.currentTimeMillis() - 60_000);
        handed.clear();
        pushManager.refresh(handed::add);
        assertEquals(List.of(older), handed);
        // refresh marks the expired push as timed out before handing it over, which leaves the
        // queue empty.
        assertEquals(Constants.STATUS_TIMEOUT, older.getStatus());
        assertNull(pushManager.getLast(handed::add));
        assertNull(pushManager.generatePushVerification());
    }

    @Test
    public void downloadTimeoutHistoryAsksTheLastRecordsGatewayForTheProfilesSns() throws Exception {
        PushGateway gateway = PushGateway.start(0);
        try {
            Profile profile = PushTestSupport.addProfile(gateway);
            // The helper's profile is the one registered at the gateway, and this push is the one
            // history should return.
            String pgId = gateway.makePush(PushTestSupport.SN, "Portal", null, null, null, 1);
            // The push is over a second old when history is requested.
            Thread.sleep(1100);
            PushData lastRecord = new PushData("Sign-in request",
                    new JSONObject().put("pgId", "pg0").put("sn", PushTestSupport.SN).put("Url", gateway.url()).toString());
            lastRecord.setReceiveTime(System.currentTimeMillis() - 60_000);
            Profile other = new Profile();
            other.setSn("SN0002");
            JSONObject[] answer = new JSONObject[1];

            // SN0002 is listed first but is unknown to the gateway, so the history holds only the
            // single push made above.
            pushManager.downloadTimeoutHistory(lastRecord, new ArrayList<>(List.of(other, profile)), result -> answer[0] = result);
            // The result arrives through the callback, so the test polls until it is set.
            PushTestSupport.waitFor(() -> answer[0] != null);

            JSONArray history = answer[0].getJSONArray("history");
            assertEquals(1, history.length());
            assertEquals(pgId, history.getJSONObject(0).getString("pgId"));
        } finally {
            // The gateway is stopped even when an assertion fails.
            gateway.stop();
        }
    }
}
