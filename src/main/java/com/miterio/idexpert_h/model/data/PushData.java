package com.miterio.idexpert_h.model.data;

import android.content.Context;

import app.logging.AppLogger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.miterio.idexpert_h.model.util.Geofencing.GeofencingGsonFormat;

import crypto.SignatureHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign-in request (a push, or a QR-code record) with its answer state. content is the JSON the
 * gateway sends: pgId or qrId, sn, Url, message, challenge, otherInfo, account, requestTime (epoch
 * seconds), timeout (seconds), geoFence and, for FIDO profiles, uafRequest.
 */
public class PushData {

    private static final int DEFAULT_TIMEOUT = 30;
    /**
     * A request whose time is further than this from the local receive time means one of the two
     * clocks is wrong.
     */
    private static final long TIME_WRONG_MS = 5 * 60 * 1000L;

    private final String title;
    private final String content;
    private final JSONObject contentJson;

    private String status;
    private long receiveTime;
    private long checkTime;
    private boolean manual;

    /**
     * The receive time starts as now; records and QR results set their own.
     */
    public PushData(String title, String content) {
        this.title = title;
        this.content = content;
        this.contentJson = parse(content);
        this.receiveTime = System.currentTimeMillis();
    }

    private static JSONObject parse(String content) {
        if (content != null) {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "Push content is not JSON.");
            }
        }
        return new JSONObject();
    }

    private String text(String key) {
        if (!contentJson.has(key) || contentJson.isNull(key)) {
            return null;
        }
        return contentJson.optString(key);
    }

    public String getTitle(Context context) {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMessage() {
        return text("message");
    }

    public String getSn() {
        return text("sn");
    }

    public String getPgId() {
        return text("pgId");
    }

    public String getQrId() {
        return text("qrId");
    }

    public String getUrl() {
        return text("Url");
    }

    public String getChallenge() {
        return text("challenge");
    }

    public String getUafRequest() {
        return text("uafRequest");
    }

    /**
     * Seconds the request stays open, 30 when the content gives none.
     */
    public int getTimeout() {
        int timeout = contentJson.optInt("timeout", DEFAULT_TIMEOUT);
        return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() > receiveTime + getTimeout() * 1000L;
    }

    /**
     * True when requestTime differs from the local receive time by more than five minutes. A
     * missing or unreadable requestTime is never wrong.
     */
    public boolean isTimeWrong() {
        String requestTime = text("requestTime");
        if (requestTime == null || requestTime.isEmpty()) {
            return false;
        }
        try {
            long requestMs = Long.parseLong(requestTime.trim()) * 1000L;
            return Math.abs(requestMs - receiveTime) > TIME_WRONG_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The geofences the request must be answered inside, or null when it has none.
     */
    public ArrayList<GeofencingGsonFormat.GeoFence> getGeoFence() {
        Object raw = contentJson.opt("geoFence");
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        try {
            ArrayList<GeofencingGsonFormat.GeoFence> fences = new Gson().fromJson(raw.toString(),
                    new TypeToken<ArrayList<GeofencingGsonFormat.GeoFence>>() {}.getType());
            return fences == null || fences.isEmpty() ? null : fences;
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.GEOFENCING, e);
            return null;
        }
    }

    /**
     * Display text of the request: Info.show over a copy of otherInfo (or of a JSON message), or
     * Info.showWithLegacy for a plain-text message. Times are shown as the local receive time.
     */
    public String getLocalize(Context context, boolean showAll) {
        String message = getMessage();
        Info info = new Info(context, message == null ? "" : message, showAll);
        JSONObject details = details(message);
        if (details != null) {
            try {
                return info.setInfo(details).show(receiveTime);
            } catch (JSONException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
            }
        }
        return info.showWithLegacy(receiveTime);
    }

    /**
     * A fresh JSON object of the request details (show removes what it prints), or null when
     * neither otherInfo nor the message is a JSON object.
     */
    private JSONObject details(String message) {
        Object otherInfo = contentJson.opt("otherInfo");
        String[] candidates = {otherInfo == null || otherInfo == JSONObject.NULL ? null : otherInfo.toString(), message};
        for (String candidate : candidates) {
            if (candidate != null && candidate.trim().startsWith("{")) {
                try {
                    return new JSONObject(candidate);
                } catch (JSONException e) {
                    // not JSON after all: try the next one
                }
            }
        }
        return null;
    }

    /**
     * The signature that answers the challenge under the profile's push key.
     */
    public String generateSignature(String pushKey) {
        return SignatureHelper.sign(pushKey, getChallenge());
    }

    public void log(Context context, String from) {
        AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1,
                String.format("[%s] pgId=%s, qrId=%s, sn=%s, title=%s, manual=%s, timeout=%d",
                        from, getPgId(), getQrId(), getSn(), title, manual, getTimeout()));
    }

    /**
     * The record form that RecordManager stores; fromJson reads it back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("content", content);
        json.put("status", status);
        json.put("receiveTime", receiveTime);
        json.put("checkTime", checkTime);
        json.put("manual", manual);
        return json;
    }

    public static PushData fromJson(JSONObject json) {
        PushData push = new PushData(json.optString("title", null), json.optString("content", null));
        push.status = json.isNull("status") ? null : json.optString("status");
        push.receiveTime = json.optLong("receiveTime", 0L);
        push.checkTime = json.optLong("checkTime", 0L);
        push.manual = json.optBoolean("manual", false);
        return push;
    }
}
