/*
 * Exercises the RecordManager singleton under Robolectric along three paths: adding 101 pushes
 * with distinct pgIds plus one duplicate, updating a stored push by pgId, and merging the same
 * timed-out history answer twice. Every test builds its PushData with push(), whose content
 * carries only a pgId and the sn SN1. Results are read back by pgId through getRecord, or through
 * getRecords and getLastRecord. logged() counts matching rows of the Log table in the LogMigration
 * database, so the cap test can demand exactly one new log line while ignoring older ones.
 */
package com.miterio.idexpert_h.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import app.logging.PushRecordEvent;

import com.miterio.idexpert_h.Room.Log.Migration.LogMigration;
import com.miterio.idexpert_h.model.data.PushData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    private Context context;
    private RecordManager records;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        // The manager comes from getInstance rather than being built here, so each test binds it
        // to the current application context through initPreferences before any record call.
        records = RecordManager.getInstance();
        records.initPreferences(context);
    }

    /**
     * The content is the JSON text with only pgId and sn SN1; the receive time set afterwards is
     * what orders records by age in the cap test.
     */
    private static PushData push(String pgId, long receiveTime) throws Exception {
        PushData push = new PushData("Sign-in", new JSONObject().put("pgId", pgId).put("sn", "SN1").toString());
        push.setReceiveTime(receiveTime);
        return push;
    }

    private long logged(String message) {
        // The message is passed as a bound argument, so its brackets and parentheses are matched
        // literally; try-with-resources closes the cursor before the count is returned.
        try (Cursor cursor = LogMigration.getInstance(context).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM Log WHERE message = ?", new Object[]{message})) {
            // COUNT(*) always yields one row, but a fresh cursor sits before it, so moveToFirst is
            // needed before getLong(0).
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void keepsAtMostHundredAndLogsTheOldestGone() throws Exception {
        // pg0 is named because it was added with the smallest receive time, 1_000_000, so the test
        // expects it to be the one dropped.
        String overCount = "[Push record] More than 100 records,remove the oldest one.(pg0)";
        // Taken before adding, so the final check measures only the line this test causes.
        long before = logged(overCount);
        // i runs from 0 to 100 inclusive, giving 101 pushes, one more than the 100 the test
        // expects to survive; pg i gets receive time 1_000_000 + i.
        for (int i = 0; i <= 100; i++) {
            records.addRecord(push("pg" + i, 1_000_000L + i));
        }
        // With receive time 5 this copy would be the oldest entry if it were stored, so pg1 still
        // being the last record at the end also shows it was refused.
        records.addRecord(push("pg50", 5L)); // already stored: not added twice

        // 101 distinct pushes minus the one removed leaves 100.
        assertEquals(100, records.getRecords().size());
        // The lookup copy has receive time 0, so only its pgId can match.
        assertNull(records.getRecord(push("pg0", 0)));
        assertEquals(before + 1, logged(overCount));
        // Unanswered records read back as timed out; the last record is the oldest kept.
        assertEquals("timeout", records.getRecord(push("pg100", 0)).getStatus());
        // pg1 has receive time 1_000_001, the smallest left once pg0 is gone.
        assertEquals("pg1", records.getLastRecord().getPgId());
    }

    @Test
    public void updateRecordNeedsAStoredPgId() throws Exception {
        // No record has pgId unknown, so the update is expected to fail and, as the next line
        // checks, not to insert one.
        assertEquals(PushRecordEvent.UPDATE_COMPLETED_FAILED, records.updateRecord(push("unknown", 1)));
        assertNull(records.getRecord(push("unknown", 1)));

        records.addRecord(push("pgA", 1));
        // A separate object with the same pgId, so the update has to find the record by pgId
        // rather than by being the stored instance.
        PushData answered = push("pgA", 1);
        answered.setStatus("confirm");
        assertEquals(PushRecordEvent.UPDATE_COMPLETED, records.updateRecord(answered));

        PushData stored = records.getRecord(answered);
        assertEquals("confirm", stored.getStatus());
        // push() never sets a check time, so a positive value must come from updateRecord.
        assertTrue(stored.getCheckTime() > 0);
        // The update replaced pgA in place rather than adding a second record.
        assertEquals(1, records.getRecords().size());
    }

    @Test
    public void saveHistoryStoresTimedOutRequestsOnce() throws Exception {
        PushData confirmed = push("pgA", 10);
        confirmed.setStatus("confirm");
        // pgA is stored as confirmed before the history arrives, so the test can see which status
        // wins when the history lists pgA as timed out.
        records.addRecord(confirmed);
        // Two timed-out entries shaped as a server history: pgA, already stored, and pgB, new,
        // whose content also carries sn and message.
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("pgId", "pgA").put("sn", "SN1").put("title", "t")
                        .put("content", "{\"pgId\":\"pgA\"}").put("status", "timeout").put("receiveTime", 10))
                .put(new JSONObject().put("pgId", "pgB").put("sn", "SN1").put("title", "Bank sign-in")
                        .put("content", "{\"pgId\":\"pgB\",\"sn\":\"SN1\",\"message\":\"m\"}")
                        .put("status", "timeout").put("receiveTime", 20));

        records.saveHistory(new JSONObject().put("code", 0).put("history", history));
        // Saving the same answer a second time checks that entries already stored are not added
        // again.
        records.saveHistory(new JSONObject().put("code", 0).put("history", history));

        // pgA once and pgB once, after two saves of two entries each.
        assertEquals(2, records.getRecords().size());
        // The stored confirm is kept; the history's timeout status for pgA does not overwrite it.
        assertEquals("confirm", records.getRecord(push("pgA", 0)).getStatus());
        PushData timedOut = records.getRecord(push("pgB", 0));
        assertEquals("timeout", timedOut.getStatus());
        // The new record's receive time, title and sn come from the history entry's own fields.
        assertEquals(20, timedOut.getReceiveTime());
        assertEquals("Bank sign-in", timedOut.getTitle(context));
        assertEquals("SN1", timedOut.getSn());
    }
}
