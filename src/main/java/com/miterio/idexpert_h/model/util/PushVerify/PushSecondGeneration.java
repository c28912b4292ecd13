/*
 * Runs a two-step QR-code sign-in flow against a push gateway. A scanned link is parsed for its
 * gateway name and id, the gateway is asked for the pending verification data, and the user's
 * confirm or cancel answer is posted back later. The fetch methods check the profile, network,
 * push id and target URL through checkData, post a form-encoded request through postUrl, decode
 * the Base64 JSON reply and save it with setData in the default SharedPreferences. The send
 * methods read that state back with getData, so a fetch must succeed before a send, and they log
 * the outcome with RecordManager. Progress and results reach the caller through
 * PushSecondGenerationInterface; the plain and FIDO variants differ in what goes into appMessage.
 */
package com.miterio.idexpert_h.model.util.PushVerify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import app.logging.AppLogger;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.RecordManager;
import com.miterio.idexpert_h.model.manager.SafeManager;
import com.miterio.idexpert_h.model.util.CommonUtils;
import com.miterio.idexpert_h.model.util.SendDataTask;

import crypto.SignatureHelper;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields. Each request builds its own PushSecondGenerationBean, and
 * only the data saved by setData lasts from the fetch step to the send step.
 */
public class PushSecondGeneration {

    /**
     * For QRcode use
     */

    private Context context;

    /**
     * Singleton obtained in the constructor. The send methods add one history record through it
     * for each reply they can parse.
     */
    private RecordManager recordManager;
    /**
     * The context's default SharedPreferences, where setData writes and getData reads the saved
     * flow state under the PSG_Data names.
     */
    private SharedPreferences preferences;
    /**
     * Wraps the same preferences. decTransfer is called with the flag true on each value setData
     * stores and with false on each value getData returns.
     */
    private SafeManager safeManager;
    /**
     * Receives every UI callback. The methods call it without a null check, so it must not be
     * null.
     */
    private PushSecondGenerationInterface PSG_Interface;

    /**
     * Callbacks the host supplies. PSG_Loading(true, title, message) gets string resource ids
     * before a request, and PSG_Loading(false, 0, 0) hides the indicator. PSG_onFailure gets
     * either the server's numeric code and message or the SendDataTask transport code. PSG_Alert
     * gets a null title and a localized message for local validation and parse errors.
     */
    public interface PushSecondGenerationInterface {
        void PSG_Loading(Boolean status, int title_id, int msg_id);

        void PSG_onSuccess();

        void PSG_onFailure(int code, String message);

        void PSG_Alert(String title, String message);
    }

    /**
     * Needs a Context that can resolve resources and preferences. It also sets up the shared
     * RecordManager's preferences with this context before any record is added.
     */
    public PushSecondGeneration(Context context, PushSecondGenerationInterface PSG_Interface) {
        this.context = context;
        this.PSG_Interface = PSG_Interface;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        safeManager = new SafeManager(preferences);
        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(context);
    }

    /**
     * Fills in the bean and checks it in a fixed order: profile, network, push id, serial number,
     * target URL. The first failing check shows an alert and returns null, so callers stop on
     * null. On success the same bean comes back with profile, push id and URL set. A profile
     * already on the bean wins over the currently selected one.
     */
    private PushSecondGenerationBean checkData(PushSecondGenerationBean pushSecondGenerationBean) {
        Profile profile = pushSecondGenerationBean.getProfile() != null ? pushSecondGenerationBean.getProfile() : ProfileManager.getInstance().getSelectProfile();

        if (profile == null) {
            String message = context.getString(R.string.no_profile_selected);

            PSG_Interface.PSG_Alert(null, message);
            return null;
        }

        pushSecondGenerationBean.setProfile(profile);

        if (!CommonUtils.checkNetwork(context)) {
            String message = context.getString(R.string.network_unavailable);

            PSG_Interface.PSG_Alert(null, message);
            return null;
        }

        // The push registration id is read from the default preferences. A missing or empty value
        // stops the flow with the push setting error plus a suffix that tells this case apart from
        // the serial number check below.
        String pushId = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_PUSH_ID", null);
        if (pushId == null || pushId.length() == 0) {
            String message = context.getString(R.string.push_setting_error) + "-3";

            PSG_Interface.PSG_Alert(null, message);
            return null;
        }

        pushSecondGenerationBean.setPushID(pushId);


        // The serial number is needed for the saved state and for the sn field sent later. A
        // missing one gets its own error suffix.
        if (profile.getSn() == null) {
            String message = context.getString(R.string.push_setting_error) + "-4";

            PSG_Interface.PSG_Alert(null, message);
            return null;
        }

        // Chooses the URL. A non-empty pg from the QR code becomes the host label of the gateway
        // URL; otherwise the profile's pgUrl is used, and failing that the profile's url. For
        // example, pg "abc" gives a host starting with "abc.", while an empty pg falls through to
        // the profile.
        String url = null;
        if (pushSecondGenerationBean.getPg() != null && !pushSecondGenerationBean.getPg().isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use \"pg\".");
            // Only hostname characters pass. A pg such as "abc/x" or "abc:1@h" is rejected before
            // it is spliced into the host, so it cannot add a path, port, credentials or query.
            if (!isHostNamePart(pushSecondGenerationBean.getPg())) {
                String message = MatchFailed.getMessage(context, -103, "Not support content");

                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
            url = "https://" + pushSecondGenerationBean.getPg() + ".push-gateway.example:18443/PushGateway/PS";
        } else {
            if (profile.getPgUrl() != null && !profile.getPgUrl().isEmpty()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use profile \"pgUrl\".");
                url = profile.getPgUrl();
            } else {
                AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, "PSG: Use profile \"url\".");
                url = profile.getUrl();
            }
        }

        // Also reached when the profile supplies neither URL: a null or empty value from getUrl
        // ends the flow here.
        if (url == null || url.length() == 0) {
            String message = context.getString(R.string.server_url_empty);

            PSG_Interface.PSG_Alert(null, message);
            return null;
        }
        pushSecondGenerationBean.setURL(url);

        return pushSecondGenerationBean;
    }

    /**
     * Returns true when every character is an ASCII letter, digit, hyphen or dot. An empty string
     * passes trivially, which is why the caller only checks a non-empty pg. Example: "gw-01.a"
     * gives true; "gw_01" gives false at the underscore.
     */
    private static boolean isHostNamePart(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a scanned link and returns a map with the pg and qrId query values, or null after an
     * alert. A present but empty parameter such as "pg=" gives "" rather than null and is accepted
     * here; checkData then treats an empty pg as absent and falls back to the profile URL. Parse
     * errors land in the catch, including Android's UnsupportedOperationException from
     * getQueryParameter on a non-hierarchical URI such as "mailto:x".
     */
    public HashMap<String, String> analyzeQRCode(String url) {
        HashMap<String, String> qrData = new HashMap<>();
        try {
            Uri uri = Uri.parse(url);
            qrData.put("pg", uri.getQueryParameter("pg"));
            qrData.put("qrId", uri.getQueryParameter("qrId"));
            // pg is checked before qrId, so a link missing both reports only the pg error.
            if (qrData.get("pg") == null) {
                String message = MatchFailed.getMessage(context, -100, "not found params:pg");
                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
            if (qrData.get("qrId") == null) {
                String message = MatchFailed.getMessage(context, -104, "not found params:qrId");
                PSG_Interface.PSG_Alert(null, message);
                return null;
            }
            return qrData;
        } catch (Exception e) {
            String message = MatchFailed.getMessage(context, -103, "Not support content");
            PSG_Interface.PSG_Alert(null, message);
            return null;
        }
    }

    /**
     * First step of the plain flow. It validates through checkData, posts get_qrcode_verify_data
     * and, on code "0", saves the decoded verify data and its challenge with setData for a later
     * send_qrcode_verify_result. The profile argument may be null, in which case checkData uses
     * the selected profile.
     */
    public void get_qrCode_verify_data(String qrId, Profile profile, String pg) {
        PushSecondGenerationBean pushSecondGenerationBean = new PushSecondGenerationBean();
        pushSecondGenerationBean.setPg(pg);
        pushSecondGenerationBean.setReceiveTime();
        pushSecondGenerationBean.setProfile(profile);
        pushSecondGenerationBean.setQrId(qrId);
        if (checkData(pushSecondGenerationBean) == null) {
            return;
        }

        // Missing values here are only logged; the request is still built and sent.
        if (pushSecondGenerationBean.getQrId() == null || pushSecondGenerationBean.getQrId().isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data: qrId is EMPTY.");
        }

        if (pushSecondGenerationBean.getProfile() == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data: Profile is EMPTY.");
        }

        // The body is form-encoded text; qrId goes through CommonUtils.urlEncode before it is
        // appended.
        String message = "operation=get_qrcode_verify_data&qrId=" + CommonUtils.urlEncode(pushSecondGenerationBean.getQrId()) + "&isFidoToken=" + pushSecondGenerationBean.getProfile().isFidoToken() + "&userAccount=" + pushSecondGenerationBean.getProfile().getAccount();

        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);
        // 20000 is passed as the SendDataTask timeout. The callback only runs when the transport
        // succeeds; transport failures are reported from postUrl's fail holder.
        postUrl(20000, pushSecondGenerationBean.getURL(), message, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                JSONObject jsonObject;
                try {
                    // code, message and verifyData are read with get. A reply missing any of them
                    // throws JSONException and ends in jsonExceptionAlert, even when the code is a
                    // failure code.
                    jsonObject = new JSONObject(msg.getData().getString("result"));
                    String statusCode = String.valueOf(jsonObject.get("code"));
                    String statusMessage = String.valueOf(jsonObject.get("message"));
                    String verifyData = String.valueOf(jsonObject.get("verifyData"));

                    // The code is compared as text, so a numeric 0 and a string "0" in the reply
                    // both count as success.
                    if (statusCode.equals("0")) {
                        //Success
                        byte[] decoded_verifyData = new byte[0];
                        try {
                            // verifyData is URL-safe Base64 (using - and _) holding UTF-8 JSON;
                            // decoding it gives the object that carries challenge.
                            decoded_verifyData = verifyData.getBytes("UTF-8");
                            decoded_verifyData = Base64.decode(decoded_verifyData, Base64.URL_SAFE);
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
                        }

                        String data_json = null;
                        try {
                            data_json = new String(decoded_verifyData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
                            return false;
                        }

                        String challenge = null;
                        JSONObject json_data = null;
                        try {
                            json_data = new JSONObject(data_json);
                            // In the plain flow challenge is required. A decoded object without it
                            // throws, shows the parse alert and nothing is saved.
                            challenge = String.valueOf(json_data.get("challenge"));
                        } catch (JSONException e) {
                            jsonExceptionAlert();
                            return false;
                        }

                        // The account comes from the profile argument, or from the selected
                        // profile when that argument was null.
                        String account = profile == null ? ProfileManager.getInstance().getSelectProfile().getAccount() : profile.getAccount();
                        // The decoded object is re-serialised with toString before it is saved.
                        // FIDO is saved as false with an empty FIDO name.
                        setData(account, pushSecondGenerationBean.getProfile().getPushKey(), pushSecondGenerationBean.getProfile().getSn(),
                                json_data.toString(), pushSecondGenerationBean.getURL(), pushSecondGenerationBean.getQrId(), String.valueOf(pushSecondGenerationBean.getReceiveTime()), challenge, false, "");

                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        //Failure
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(statusCode), statusMessage);
                    }

                } catch (JSONException e) {
                    jsonExceptionAlert();
                }
                // Returning false marks the message as unhandled; postUrl ignores the return
                // value.
                return false;
            }
        });
    }

    /**
     * FIDO variant of the fetch: same checks and request. For a FIDO-token profile the body also
     * carries appMessage, a URL-safe Base64 of {"sn": serial}, and the reply's challenge is
     * optional. It saves the decoded text unchanged with FIDO true and the profile's FIDO name,
     * which send_qrcode_verify_result_fido reads later.
     */
    public void get_qrCode_verify_data_fido(String qrId, Profile profile, String pg) {
        PushSecondGenerationBean pushSecondGenerationBean = new PushSecondGenerationBean();

        pushSecondGenerationBean.setPg(pg);
        pushSecondGenerationBean.setReceiveTime();
        pushSecondGenerationBean.setProfile(profile);
        pushSecondGenerationBean.setQrId(qrId);

        if (checkData(pushSecondGenerationBean) == null) {
            return;
        }

        if (pushSecondGenerationBean.getQrId() == null || pushSecondGenerationBean.getQrId().isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data_fido: qrId is EMPTY.");
        }

        if (pushSecondGenerationBean.getProfile() == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "get_qrCode_verify_data_fido: Profile is EMPTY.");
        }

        StringBuilder urlString = new StringBuilder();
        urlString.append("operation=get_qrcode_verify_data");
        urlString.append("&qrId=" + CommonUtils.urlEncode(pushSecondGenerationBean.getQrId()));
        urlString.append("&isFidoToken=" + pushSecondGenerationBean.getProfile().isFidoToken());
        urlString.append("&userAccount=" + pushSecondGenerationBean.getProfile().getAccount());
        // Only FIDO-token profiles send appMessage here; for other profiles the body matches the
        // plain variant.
        if (pushSecondGenerationBean.getProfile().isFidoToken()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sn", pushSecondGenerationBean.getProfile().getSn());

                urlString.append("&appMessage=" + Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE));
            } catch (JSONException e) {
                jsonExceptionAlert();
                return;
            } catch (UnsupportedEncodingException e) {
                PSG_Interface.PSG_Loading(false, 0, 0);
                String message = MatchFailed.getMessage(context, -102, "Not support content");
                PSG_Interface.PSG_Alert(null, message);
                return;
            }
        }

        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);

        // Same 20000 timeout and reply parsing as the plain fetch.
        postUrl(20000, pushSecondGenerationBean.getURL(), urlString.toString(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.getData().getString("result"));
                    String statusCode = String.valueOf(jsonObject.get("code"));
                    String statusMessage = String.valueOf(jsonObject.get("message"));
                    String verifyData = String.valueOf(jsonObject.get("verifyData"));

                    if (statusCode.equals("0")) {
                        //Success
                        byte[] decoded_verifyData = new byte[0];
                        // data_json holds the decoded text as received and is what gets saved; the
                        // same bytes are decoded again below for parsing.
                        String data_json = "";
                        try {
                            decoded_verifyData = verifyData.getBytes("UTF-8");
                            decoded_verifyData = Base64.decode(decoded_verifyData, Base64.URL_SAFE);
                            data_json = new String(decoded_verifyData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
                        }

                        String decoded_verifyData_string = null;
                        try {
                            decoded_verifyData_string = new String(decoded_verifyData, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
                            return false;
                        }

                        String challenge = "";
                        JSONObject json_data = null;
                        try {
                            json_data = new JSONObject(decoded_verifyData_string);

                            // Unlike the plain flow, a missing challenge leaves it as "" instead
                            // of failing; the FIDO send step does not sign the challenge.
                            if (json_data.has("challenge")) {
                                challenge = String.valueOf(json_data.get("challenge"));
                            }
                        } catch (JSONException e) {
                            jsonExceptionAlert();
                            return false;
                        }

                        String account = profile == null ? ProfileManager.getInstance().getSelectProfile().getAccount() : profile.getAccount();
                        // The FIDO name saved here is what the send step puts in the sn field.
                        setData(account, pushSecondGenerationBean.getProfile().getPushKey(), pushSecondGenerationBean.getProfile().getSn(),
                                data_json, pushSecondGenerationBean.getURL(), pushSecondGenerationBean.getQrId(), String.valueOf(pushSecondGenerationBean.getReceiveTime()), challenge, true, pushSecondGenerationBean.getProfile().getFidoName());
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        //Failure
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(statusCode), statusMessage);
                    }

                } catch (JSONException e) {
                    jsonExceptionAlert();
                }
                return false;
            }
        });
    }

    /**
     * Second step of the plain flow; it depends on state saved by a successful
     * get_qrCode_verify_data. It sends the user's answer, signed over the saved challenge when
     * confirming. It then writes a history record whatever code the server returns, as long as the
     * reply and saved data parse.
     */
    public void send_qrcode_verify_result(send_operation operation) {
        String challenge = getData(PSG_Data.PSG_CHALLENGE);
        String pushKey = getData(PSG_Data.PSG_PUSHKEY);
        String sn = getData(PSG_Data.PSG_SN);
        String url = getData(PSG_Data.PSG_URL);
        String qrId = getData(PSG_Data.PSG_QRID);

        // Missing saved fields are only logged; the request still goes out with whatever values
        // are present.
        if (qrId == null || qrId.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: qrId is EMPTY.");
        }

        if (operation == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: operation is EMPTY.");
        }

        if (challenge == null || challenge.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: challenge is EMPTY.");
        }

        if (pushKey == null || pushKey.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: pushKey is EMPTY.");
        }

        if (sn == null || sn.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: sn is EMPTY.");
        }

        if (url == null || url.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: url is EMPTY.");
        }

        // The URL-safe Base64 JSON carried as appMessage is appended without further URL encoding;
        // the URL-safe alphabet avoids + and /.
        String appMessage = getBase64String(operation, challenge, pushKey, sn);

        if (appMessage == null || appMessage.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result: appMessage is EMPTY.");
        }

        String message = "operation=send_qrcode_verify_result" + "&qrId=" + CommonUtils.urlEncode(qrId) + "&appMessage=" + appMessage;

        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);
        // 10000 is the timeout for this call, half of the fetch's 20000.
        postUrl(10000, url, message, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.getData().getString("result"));
                    String statusCode = String.valueOf(jsonObject.get("code"));
                    String statusMessage = String.valueOf(jsonObject.get("message"));

                    // The record is built from the saved state; the reply only contributes its
                    // code and message.
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("qrId", getData(PSG_Data.PSG_QRID));
                    jsonObject1.put("sn", getData(PSG_Data.PSG_SN));
                    jsonObject1.put("Url", getData(PSG_Data.PSG_URL));

                    String msg_data = getData(PSG_Data.PSG_DATA);
                    jsonObject1.put("message", msg_data);
                    jsonObject1.put("challenge", getData(PSG_Data.PSG_CHALLENGE));

                    // The saved verify data must parse and contain application, or the
                    // JSONException path shows the parse alert and no record is added.
                    JSONObject jsonobject_data = new JSONObject(msg_data);

                    JSONObject jsonObject_temp = new JSONObject();
                    jsonObject_temp.put("Application", jsonobject_data.getString("application"));
                    jsonObject_temp.put("Account", getData(PSG_Data.PSG_ACCOUNT));

                    if (jsonobject_data.has("otherInfo")) {
                        // Going through toString lets otherInfo be either a nested object or a
                        // string holding JSON. Only Client_IP and PC_Name are copied, each only
                        // when present.
                        JSONObject jsonObject_otherInfo = new JSONObject(jsonobject_data.get("otherInfo").toString());
                        if (jsonObject_otherInfo.has("Client_IP")) {
                            String Client_IP = jsonObject_otherInfo.getString("Client_IP");
                            jsonObject_temp.put("Client_IP", Client_IP);
                        }
                        if (jsonObject_otherInfo.has("PC_Name")) {
                            String PC_Name = jsonObject_otherInfo.getString("PC_Name");
                            jsonObject_temp.put("PC_Name", PC_Name);
                        }
                    }
                    jsonObject1.put("otherInfo", jsonObject_temp);
                    String account = getData(PSG_Data.PSG_ACCOUNT);
                    jsonObject1.put("account", account);
                    String requestTime = getData(PSG_Data.PSG_TIMESTAMP);
                    jsonObject1.put("requestTime", requestTime);

                    PushData pushData = new PushData(context.getString(R.string.qrcode_verify_title), jsonObject1.toString());
                    String receiveTime = getData(PSG_Data.PSG_RECEIVETIME);
                    // receiveTime was saved with String.valueOf in the fetch step; Long.valueOf
                    // turns it back into a number.
                    pushData.setReceiveTime(Long.valueOf(receiveTime));
                    pushData.setCheckTime(new Date().getTime());

                    // Example: a confirm answered with code "0" is recorded as confirm. A confirm
                    // the server rejects with any other code is recorded as cancel, and so is
                    // every cancel.
                    if (operation == send_operation.confirm && statusCode.equals("0")) {
                        pushData.setStatus("confirm");
                    } else {
                        pushData.setStatus("cancel");
                    }

                    // The record is added before the outcome callbacks, so it exists even when
                    // onFailure follows.
                    recordManager.addRecord(pushData);

                    if (statusCode.equals("0")) {
                        //Success
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        //Failure
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(statusCode), statusMessage);
                    }

                } catch (JSONException e) {
                    jsonExceptionAlert();
                }
                return false;
            }
        });
    }

    /**
     * Second step of the FIDO flow; it depends on state saved by get_qrCode_verify_data_fido.
     * fido_message is forwarded, Base64 encoded, under uafResponse for confirm and left out for
     * cancel. The saved FIDO name is sent as sn.
     */
    public void send_qrcode_verify_result_fido(send_operation operation, String fido_message) {
        String fidoName = getData(PSG_Data.PSG_FIDONAME);
        String url = getData(PSG_Data.PSG_URL);
        String qrId = getData(PSG_Data.PSG_QRID);

        if (qrId == null || qrId.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: qrId is EMPTY.");
        }

        if (fidoName == null || fidoName.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: fidoName is EMPTY.");
        }

        if (url == null || url.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: url is EMPTY.");
        }

        if (fido_message == null || fido_message.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: authResponseMessage is EMPTY.");
        }

        if (operation == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: operation is EMPTY.");
        }

        // The saved challenge plays no part in this request.
        String appMessage = getBase64String_fido(operation, fido_message, fidoName);

        if (appMessage == null || appMessage.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, "send_qrcode_verify_result_fido: appMessage is EMPTY.");
        }

        String postMessage = "operation=send_qrcode_verify_result" + "&qrId=" + CommonUtils.urlEncode(qrId) + "&appMessage=" + appMessage;

        PSG_Interface.PSG_Loading(true, R.string.loading_title, R.string.loading_message);
        // Same 10000 timeout and record-keeping as the plain send.
        postUrl(10000, url, postMessage, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.getData().getString("result"));
                    String statusCode = String.valueOf(jsonObject.get("code"));
                    String statusMessage = String.valueOf(jsonObject.get("message"));

                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("qrId", getData(PSG_Data.PSG_QRID));
                    jsonObject1.put("sn", getData(PSG_Data.PSG_SN));
                    jsonObject1.put("Url", getData(PSG_Data.PSG_URL));

                    String msg_data = getData(PSG_Data.PSG_DATA);
                    jsonObject1.put("message", msg_data);
                    jsonObject1.put("challenge", getData(PSG_Data.PSG_CHALLENGE));

                    JSONObject jsonobject_data = new JSONObject(msg_data);

                    JSONObject jsonObject_temp = new JSONObject();
                    jsonObject_temp.put("Application", jsonobject_data.getString("application"));
                    jsonObject_temp.put("Account", getData(PSG_Data.PSG_ACCOUNT));

                    // Copies the same otherInfo keys as the plain send plus Operator_IP,
                    // Application_IP and shortAuthToken, each only when present.
                    if (jsonobject_data.has("otherInfo")) {
                        JSONObject jsonObject_otherInfo = new JSONObject(jsonobject_data.get("otherInfo").toString());
                        if (jsonObject_otherInfo.has("Client_IP")) {
                            String Client_IP = jsonObject_otherInfo.getString("Client_IP");
                            jsonObject_temp.put("Client_IP", Client_IP);
                        }
                        if (jsonObject_otherInfo.has("PC_Name")) {
                            String PC_Name = jsonObject_otherInfo.getString("PC_Name");
                            jsonObject_temp.put("PC_Name", PC_Name);
                        }
                        if (jsonObject_otherInfo.has("Operator_IP")) {
                            String Operator_IP = jsonObject_otherInfo.getString("Operator_IP");
                            jsonObject_temp.put("Operator_IP", Operator_IP);
                        }
                        if (jsonObject_otherInfo.has("Application_IP")) {
                            String Application_IP = jsonObject_otherInfo.getString("Application_IP");
                            jsonObject_temp.put("Application_IP", Application_IP);
                        }
                        if (jsonObject_otherInfo.has("shortAuthToken")) {
                            String shortAuthToken = jsonObject_otherInfo.getString("shortAuthToken");
                            jsonObject_temp.put("shortAuthToken", shortAuthToken);
                        }
                    }
                    jsonObject1.put("otherInfo", jsonObject_temp);
                    String account = getData(PSG_Data.PSG_ACCOUNT);
                    jsonObject1.put("account", account);
                    String requestTime = getData(PSG_Data.PSG_TIMESTAMP);
                    jsonObject1.put("requestTime", requestTime);

                    PushData pushData = new PushData(context.getString(R.string.qrcode_verify_title), jsonObject1.toString());
                    String receiveTime = getData(PSG_Data.PSG_RECEIVETIME);
                    pushData.setReceiveTime(Long.valueOf(receiveTime));
                    pushData.setCheckTime(new Date().getTime());

                    // Same rule as the plain send: confirm only when the user confirmed and the
                    // server returned "0".
                    if (operation == send_operation.confirm && statusCode.equals("0")) {
                        pushData.setStatus("confirm");
                    } else {
                        pushData.setStatus("cancel");
                    }

                    recordManager.addRecord(pushData);

                    // This variant also logs code and message, at level 1 on success and level 2
                    // on failure.
                    if (statusCode.equals("0")) {
                        AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, String.format("(%s) %s", statusCode, statusMessage));
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onSuccess();
                    } else {
                        AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 2, String.format("(%s) %s", statusCode, statusMessage));
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        PSG_Interface.PSG_onFailure(Integer.valueOf(statusCode), statusMessage);
                    }

                } catch (JSONException e) {
                    jsonExceptionAlert();
                }
                return false;
            }
        });
    }

    /**
     * Reads a value saved by setData under the constant's name and passes it through decTransfer
     * with the flag false, the counterpart of setData's true. Not for PSG_ISFIDO, which setData
     * stores as a boolean and so needs getBoolean.
     */
    public String getData(PSG_Data key) {
        String data = preferences.getString(key.toString(), null);

        return safeManager.decTransfer(data, IDExpertApplication.getProfileKey(), false);
    }

    /**
     * Saves everything the send step needs in one editor. timeStamp is taken from the reply's JSON
     * and falls back to "" when back_data is not JSON or lacks the key; the other values are
     * stored regardless. apply updates the in-memory preferences at once and writes to disk
     * asynchronously, so getData sees the values straight away.
     */
    public void setData(String account, String pushKey, String sn, String back_data, String url, String qrId, String receiveTime, String challenge, boolean FIDO, String FIDO_name) {
        String timeStamp = "";
        try {
            JSONObject json_data = new JSONObject(back_data);
            timeStamp = json_data.get("timeStamp").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        preferences.edit()
                .putString(PSG_Data.PSG_ACCOUNT.toString(), safeManager.decTransfer(account, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_PUSHKEY.toString(), safeManager.decTransfer(pushKey, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_SN.toString(), safeManager.decTransfer(sn, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_DATA.toString(), safeManager.decTransfer(back_data, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_URL.toString(), safeManager.decTransfer(url, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_QRID.toString(), safeManager.decTransfer(qrId, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_CHALLENGE.toString(), safeManager.decTransfer(challenge, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_TIMESTAMP.toString(), safeManager.decTransfer(timeStamp, IDExpertApplication.getProfileKey(), true))
                .putString(PSG_Data.PSG_RECEIVETIME.toString(), safeManager.decTransfer(receiveTime, IDExpertApplication.getProfileKey(), true))
                .putString((PSG_Data.PSG_FIDONAME).toString(), safeManager.decTransfer(FIDO_name, IDExpertApplication.getProfileKey(), true))
                .putBoolean(PSG_Data.PSG_ISFIDO.toString(), FIDO)

                .apply();
    }

    /**
     * Builds the plain appMessage: JSON with operation, signature and sn, encoded as URL-safe
     * Base64. Confirm signs the challenge with the push key through getSignature; cancel sends an
     * empty signature. Returns "" if building the JSON fails.
     */
    private String getBase64String(send_operation operation, String challenge, String pushKey, String sn) {
        String base64String = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("operation", operation.toString());

            if (operation == send_operation.confirm) {
                String signature = getSignature(pushKey, challenge);
                jsonObject.put("signature", signature);
            } else {
                jsonObject.put("signature", "");
            }
            jsonObject.put("sn", sn);
            try {
                base64String = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE);
                // Android's Base64 adds line breaks unless NO_WRAP is set, so they are stripped to
                // keep the value on one line in the form body.
                base64String = base64String.replaceAll("\n", "");
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return base64String;
    }

    /**
     * Builds the FIDO appMessage: JSON with operation and sn set to the FIDO name, plus
     * uafResponse (the FIDO message in URL-safe Base64) only for confirm. The whole object is then
     * URL-safe Base64 encoded. Returns "" when encoding fails.
     */
    private String getBase64String_fido(send_operation operation, String fido_message, String fido_name) {
        String base64String = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("operation", operation.toString());

            jsonObject.put("sn", fido_name);

            if (operation == send_operation.confirm) {
                String auth_response_Base64 = Base64.encodeToString(fido_message.getBytes("UTF-8"), Base64.URL_SAFE);
                jsonObject.put("uafResponse", auth_response_Base64);
            }

            try {
                base64String = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PSG,e);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return base64String;
    }

    /**
     * Shared handler for a reply or saved data that will not parse: hides the loading indicator,
     * then shows the -102 MatchFailed message.
     */
    private void jsonExceptionAlert() {
        PSG_Interface.PSG_Loading(false, 0, 0);
        String message = MatchFailed.getMessage(context, -102, "Not support content");
        PSG_Interface.PSG_Alert(null, message);
    }

    /**
     * Each constant's name is the preference key its value is stored under, so renaming one
     * orphans values already saved.
     */
    public enum PSG_Data {
        PSG_ACCOUNT,
        PSG_PUSHKEY,
        PSG_SN,
        PSG_DATA,
        PSG_URL,
        PSG_QRID,
        PSG_CHALLENGE,
        PSG_TIMESTAMP,
        PSG_RECEIVETIME,
        PSG_ISFIDO,
        PSG_FIDONAME
    }


    /**
     * The constant name is sent as the operation field and also decides signing and the recorded
     * status, so the lower-case spellings are part of the request.
     */
    public enum send_operation {
        confirm,
        cancel
    }

    /**
     * Signs contentString (the saved challenge) with keyString (the saved push key) through
     * SignatureHelper.
     */
    private String getSignature(String keyString, String contentString) {
        return SignatureHelper.sign(keyString, contentString);
    }

    /**
     * Wraps SendDataTask, naming the reply's status fields code and message. On success the reply
     * JSON is serialised into a Message bundle under "result" and handed straight to the callback,
     * whose return value is ignored. On failure it hides the loading indicator and reports the
     * code; for CONNECTION_FAILED the message is replaced with a localized connection error. The
     * complete hook does nothing.
     */
    private void postUrl(int timeout, String puiUrl, String postContent, Handler.Callback callback) {
        SendDataTask sendDataTask = new SendDataTask(puiUrl, postContent);
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");

        sendDataTask.postWithHolder(
                timeout,
                new SendDataTask.CompleteHolder() {
                    @Override
                    public void complete() {
                    }
                },
                new SendDataTask.SuccessHolder() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("result", jsonObject.toString());
                        msg.setData(data);

                        callback.handleMessage(msg);
                    }
                },
                new SendDataTask.FailHolder() {
                    @Override
                    public void fail(int code, String message) {
                        PSG_Interface.PSG_Loading(false, 0, 0);
                        if (code == SendDataTask.CONNECTION_FAILED) {
                            PSG_Interface.PSG_onFailure(code, context.getString(R.string.connection_failed));
                        } else {
                            PSG_Interface.PSG_onFailure(code, message);
                        }
                    }
                }
        );
    }
}
