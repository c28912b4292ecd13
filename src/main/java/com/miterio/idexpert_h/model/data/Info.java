/*
 * Turns request details into localized display text, either from a JSON object or, through
 * showWithLegacy, from a plain HTML-like message. setInfo supplies the JSON and show consumes it.
 * Each known key is appended as "label: value" and then removed from that same object, and the
 * remaining keys follow, sorted without regard to case. localize, nextLine and match share the
 * object and extraKeyCount, which caps the extra entries and is never reset, so one instance
 * serves one show call.
 */
package com.miterio.idexpert_h.model.data;

import android.content.Context;
import android.os.Build;

import com.miterio.idexpert_h.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Info {
    public static final String PC_NAME = "PC_Name";
    public static final String CLIENT_IP = "Client_IP";
    public static final String OPERATOR_IP = "Operator_IP";
    public static final String APPLICATION_IP = "Application_IP";

    public static final String APPLICATION = "Application";
    public static final String ACCOUNT = "Account";
    public static final String REQUEST_TIME = "Request_Time";
    public static final String QPIN = "QPin";
    public static final String REDIRECT_URL = "Redirect_Url";

    /**
     * Stored by reference and emptied by show, so the caller's object loses every key that gets
     * displayed.
     */
    private JSONObject infoJson;

    private Context context;

    /**
     * When false, the request time from the data is never shown; only the creation-time line
     * appears.
     */
    private boolean showAll;

    private String message;
    /**
     * Counts keys matched beyond Application, Account and Request time. Keys are checked before
     * the increment, so at most five are shown: the fifth raises extraKeyCount to 5, and later
     * keys print nothing.
     */
    private int extraKeyCount = 0;

    public Info(Context context, String message, boolean showAll) {
        this.context = context;
        this.showAll = showAll;
        this.message = message;
    }

    /**
     * Only p and strong tags are removed, and the two br spellings become newlines; other tags
     * stay. "<p>Account: x<br/>IP</p>" becomes "Account: x\nIP".
     */
    public String getNoHtmlMessage(String withHtmlText) {
        String withOutHtmlText = withHtmlText
                .replaceAll("(<p>|</p>|<strong>|</strong>)", "")
                .replaceAll("(<br />|<br/>)", "\n");
        return withOutHtmlText;
    }

    public Info setInfo(JSONObject infoJson) {
        this.infoJson = infoJson;
        return this;
    }

    /**
     * setInfo must run first, or infoJson is null. The data's request time is shown only with
     * showAll and only when it differs from the formatted creation time, since the creation-time
     * line would otherwise repeat it.
     */
    public String show(long onCreateTimeStamp) throws JSONException {
        StringBuilder basicInfo = new StringBuilder();
        if (infoJson.has(APPLICATION)) {
            basicInfo.append(localize(APPLICATION));
            infoJson.remove(APPLICATION);
        }
        if (infoJson.has(ACCOUNT)) {
            basicInfo.append(localize(ACCOUNT));
            infoJson.remove(ACCOUNT);
        }
        if (infoJson.has(REQUEST_TIME)) {
            if (showAll) {
                String originalRequestTime = infoJson.getString(REQUEST_TIME);
                String onCreateTime = dateTime(onCreateTimeStamp);
                if (!originalRequestTime.equals(onCreateTime)) {
                    basicInfo.append(localize(REQUEST_TIME));
                }
            }
            infoJson.remove(REQUEST_TIME);
        }
        // Always appended, even for empty JSON; its newline is dropped if no keys remain.
        basicInfo.append(localizeTime(onCreateTimeStamp));

        if (infoJson.has(PC_NAME)) {
            basicInfo.append(localize(PC_NAME));
            infoJson.remove(PC_NAME);
        }
        if (infoJson.has(CLIENT_IP)) {
            basicInfo.append(localize(CLIENT_IP));
            infoJson.remove(CLIENT_IP);
        }
        if (infoJson.has(OPERATOR_IP)) {
            basicInfo.append(localize(OPERATOR_IP));
            infoJson.remove(OPERATOR_IP);
        }
        if (infoJson.has(APPLICATION_IP)) {
            basicInfo.append(localize(APPLICATION_IP));
            infoJson.remove(APPLICATION_IP);
        }
        if (infoJson.has(QPIN)) {
            basicInfo.append(localize(QPIN));
            infoJson.remove(QPIN);
        }
        // If the five fixed keys above were all shown, extraKeyCount is already 5 and this entry
        // comes back empty.
        if (infoJson.has(REDIRECT_URL)) {
            basicInfo.append(localize(REDIRECT_URL));
            infoJson.remove(REDIRECT_URL);
        }

        // The fixed keys were removed above, so only unknown keys remain, and they count against
        // the same cap.
        ArrayList<String> otherKeys = getOtherKeys();
        for (String key : otherKeys) {
            basicInfo.append(localize(key));
            infoJson.remove(key);
        }

        return basicInfo.toString();
    }

    /**
     * Both branches order the keys the same way without regard to case, so "beta" and "Alpha"
     * become "Alpha", "beta"; the comparator serves devices below API 24.
     */
    private ArrayList<String> getOtherKeys() {
        ArrayList<String> otherKeys = new ArrayList<String>();
        Iterator<String> keyIterator = infoJson.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            otherKeys.add(key);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            otherKeys.sort(String::compareToIgnoreCase);
        } else {
            Collections.sort(otherKeys, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }
        return otherKeys;
    }

    private String nextLine() {
        // localize calls this before removing its key, so the JSON is never empty there and its
        // line ends with a newline unless extraKeyCount exceeds 4.
        return (infoJson.length() == 0 || extraKeyCount > 4) ? "" : "\n";
    }

    // Once more than four non-basic entries were matched, further entries are skipped.
    private String localize(String key) throws JSONException {
        if (extraKeyCount > 4) {
            return "";
        }
        String localKey = match(key);
        // getString throws JSONException for an absent key; every caller checks with has first.
        return message(localKey, infoJson.getString(key))
                .append(nextLine())
                .toString();
    }

    private StringBuilder message(String key, String value) {
        return new StringBuilder()
                .append(key)
                .append(": ")
                .append(value);
    }

    private String localizeTime(long onCreateTimeStamp) {
        String onCreateTime = dateTime(onCreateTimeStamp);
        return context.getString(R.string.Y1, onCreateTime) + nextLine();
    }

    /**
     * Uses the default locale and time zone. show compares this text with the data's request time,
     * so both must be in this pattern to count as equal.
     */
    private String dateTime(long onCreateTimeStamp) {
        Date textDate = new Date(onCreateTimeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(textDate);
    }

    /**
     * Underscores become spaces before comparing, so "Client_IP" and "Client IP" match alike.
     * Unknown keys are returned with spaces and still raise extraKeyCount.
     */
    private String match(String key) {
        final String SPACE = " ";
        final String UNDERSCORE = "_";
        if (key.contains(UNDERSCORE)) {
            key = key.replace(UNDERSCORE, SPACE);
        }
        if (key.equals(APPLICATION)) {
            return context.getString(R.string.o);
        }
        if (key.equals(ACCOUNT)) {
            return context.getString(R.string.i);
        }
        if (key.equals(REQUEST_TIME.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.i3);
        }
        // Every key other than the three basic ones reaches this increment, whether known or not.
        extraKeyCount++;
        if (key.equals(CLIENT_IP.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.O);
        }
        if (key.equals(PC_NAME.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.v2);
        }
        if (key.equals(OPERATOR_IP.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.t2);
        }
        if (key.equals(APPLICATION_IP.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.p);
        }
        if (key.equals(QPIN)) {
            return context.getString(R.string.E2);
        }
        if (key.equals(REDIRECT_URL.replace(UNDERSCORE, SPACE))) {
            return context.getString(R.string.u2);
        }
        return key;
    }

    // Localizes a plain-text message that carries its fields as lines instead of JSON.
    public String showWithLegacy(long onCreateTimeStamp) {
        String noHtmlText = getNoHtmlMessage(message);
        String newMessage = "";
        // All three labels must appear; otherwise the stripped text is returned without
        // localization.
        if (noHtmlText.contains("Application") && noHtmlText.contains("Account") && noHtmlText.contains("Request time")) {
            String requestTime = dateTime(onCreateTimeStamp);
            String[] linesSplit = noHtmlText.split("\n");

            for (String line : linesSplit) {
                // Empty and single-space lines are dropped, and each kept line gets a newline, so
                // the result ends with one.
                if (!line.equals(" ") && !line.equals("")) {
                    if (line.contains("Request time")) {
                        String requestTimeValue = requestTime;
                        // With showAll, and text lacking the formatted creation time, the line
                        // keeps its value under the localized label and the creation time is added
                        // below it. Otherwise the whole line, value included, becomes the
                        // creation-time line.
                        if (showAll && !noHtmlText.contains(requestTime)) {
                            requestTimeValue = context.getString(R.string.Y1, requestTime);
                            line = line.replace("Request time", context.getString(R.string.i3)) + "\n " + requestTimeValue;
                        } else {
                            line = " " + context.getString(R.string.Y1, requestTimeValue);
                        }
                    }
                    line += "\n";

                    newMessage += line;
                }
            }
            // String.replace changes every occurrence, including inside other labels or values.
            newMessage = newMessage
                    .replace("Application", context.getString(R.string.o))
                    .replace("Account", context.getString(R.string.i));

        } else {
            newMessage = noHtmlText;
        }
        return newMessage;
    }
}
