package com.miterio.idexpert_h.model.manager;

import android.content.Context;
import android.content.SharedPreferences;


import app.logging.AppLogger;
import app.logging.PushRecordEvent;

import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.PushData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answered and unanswered requests, newest receive time first, kept in the default
 * preferences as one JSON array. A push is matched by its pgId, a QR record by its qrId. At most
 * MAX_COUNT are kept; past that the oldest goes.
 */
public class RecordManager {

    /**
     * Not "pushRecords": that is the old format, which IDExpertApplication removes on first start.
     */
    private static final String PUSH_RECORD_LIST = "PUSH_RECORD_LIST";
    private static final int MAX_COUNT = 100;

    private static RecordManager instance = null;

    private Context context;

    private RecordManager() {
    }

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public void initPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return IDExpertApplication.preferences(context);
    }

    public synchronized ArrayList<PushData> getRecords() {
        ArrayList<PushData> records = new ArrayList<PushData>();
        String json = preferences().getString(PUSH_RECORD_LIST, null);
        if (json == null) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                records.add(PushData.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH_RECORD, e);
        }
        return records;
    }

    private void save(ArrayList<PushData> records) {
        JSONArray array = new JSONArray();
        try {
            for (PushData record : records) {
                JSONObject json = record.toJson();
                // A stored request that has no answer yet counts as timed out until updateRecord
                // gives it one.
                if (record.getStatus() == null) {
                    json.put("status", Constants.STATUS_TIMEOUT);
                }
                array.put(json);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH_RECORD, e);
            return;
        }
        preferences().edit().putString(PUSH_RECORD_LIST, array.toString()).apply();
    }

    private static boolean sameRequest(PushData a, PushData b) {
        if (a.getPgId() != null || b.getPgId() != null) {
            return a.getPgId() != null && a.getPgId().equals(b.getPgId());
        }
        return a.getQrId() != null && a.getQrId().equals(b.getQrId());
    }

    private static int indexOf(ArrayList<PushData> records, PushData push) {
        for (int i = 0; i < records.size(); i++) {
            if (sameRequest(records.get(i), push)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the record in receive-time order and drops the oldest past MAX_COUNT.
     */
    private void insert(ArrayList<PushData> records, PushData push) {
        int position = 0;
        while (position < records.size() && records.get(position).getReceiveTime() >= push.getReceiveTime()) {
            position++;
        }
        records.add(position, push);
        while (records.size() > MAX_COUNT) {
            PushData oldest = records.remove(records.size() - 1);
            PushRecordEvent.OVER_COUNT.log(oldest.getPgId() != null ? oldest.getPgId() : oldest.getQrId(), RecordManager.class);
        }
    }

    /**
     * Stores a request not stored yet; a request already stored is left as it is (updateRecord
     * changes it).
     */
    public synchronized void addRecord(PushData push) {
        if (push == null) {
            return;
        }
        ArrayList<PushData> records = getRecords();
        if (indexOf(records, push) >= 0) {
            return;
        }
        insert(records, push);
        save(records);
    }

    public synchronized PushData getRecord(PushData push) {
        if (push == null) {
            return null;
        }
        ArrayList<PushData> records = getRecords();
        int index = indexOf(records, push);
        return index >= 0 ? records.get(index) : null;
    }

    /**
     * The record with the oldest receive time, the end of the kept list: the timeout history is
     * asked for from there on.
     */
    public synchronized PushData getLastRecord() {
        ArrayList<PushData> records = getRecords();
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    /**
     * Replaces the stored record of the same request with this one, its check time set to now if
     * it has none.
     */
    public synchronized PushRecordEvent updateRecord(PushData push) {
        if (push == null) {
            return PushRecordEvent.UPDATE_COMPLETED_FAILED;
        }
        ArrayList<PushData> records = getRecords();
        int index = indexOf(records, push);
        if (index < 0) {
            return PushRecordEvent.UPDATE_COMPLETED_FAILED;
        }
        if (push.getCheckTime() == 0) {
            push.setCheckTime(System.currentTimeMillis());
        }
        records.remove(index);
        insert(records, push);
        save(records);
        return PushRecordEvent.UPDATE_COMPLETED;
    }

    /**
     * Stores each entry of the gateway's "history" ({pgId, sn, title, content, status,
     * receiveTime}) as a "timeout" record, unless a record with that pgId exists.
     */
    public synchronized void saveHistory(JSONObject answer) {
        if (answer == null) {
            return;
        }
        JSONArray history = answer.optJSONArray("history");
        if (history == null || history.length() == 0) {
            return;
        }
        ArrayList<PushData> records = getRecords();
        int added = 0;
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry == null || entry.isNull("pgId")) {
                continue;
            }
            try {
                Object rawContent = entry.opt("content");
                JSONObject content = rawContent instanceof JSONObject ? (JSONObject) rawContent
                        : new JSONObject(rawContent == null ? "{}" : rawContent.toString());
                content.put("pgId", entry.getString("pgId"));
                if (!content.has("sn") && entry.has("sn")) {
                    content.put("sn", entry.getString("sn"));
                }
                PushData push = new PushData(entry.optString("title", null), content.toString());
                if (indexOf(records, push) >= 0) {
                    continue;
                }
                push.setStatus(Constants.STATUS_TIMEOUT);
                push.setReceiveTime(entry.optLong("receiveTime", 0L));
                insert(records, push);
                added++;
            } catch (JSONException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH_RECORD, e);
            }
        }
        if (added > 0) {
            save(records);
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH_RECORD, 1,
                    String.format("Saved %d timeout record(s) from history.", added));
        }
    }
}
