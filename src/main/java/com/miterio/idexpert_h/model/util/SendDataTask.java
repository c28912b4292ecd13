package com.miterio.idexpert_h.model.util;

import android.os.Handler;
import android.os.Looper;

import app.logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to a server off the main thread and reads a JSON answer. The answer's code field
 * decides the outcome: 0 is success, any other value a failure with the answer's message. No
 * connection, a timeout or an answer that is not such JSON is failure code -4. complete() runs
 * first every time, then success or fail; all three on the main looper.
 */
public class SendDataTask {

    public static final int CONNECTION_FAILED = -4;

    public interface CompleteHolder {
        void complete();
    }

    public interface SuccessHolder {
        void success(JSONObject result);
    }

    public interface FailHolder {
        void fail(int code, String message);
    }

    private final String url;
    private final String formBody;
    private String responseCodeName = "code";
    private String responseMessageName = "message";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * formBody is sent as is, so its values must already be URL-encoded.
     */
    public SendDataTask(String url, String formBody) {
        this.url = url;
        this.formBody = formBody;
    }

    public void setResponseCodeName(String name) {
        responseCodeName = name;
    }

    public void setResponseMessageName(String name) {
        responseMessageName = name;
    }

    /**
     * Any holder may be null. timeout applies to connecting and to reading, each.
     */
    public void postWithHolder(int timeout, CompleteHolder completeHolder, SuccessHolder successHolder, FailHolder failHolder) {
        new Thread(() -> {
            JSONObject result = null;
            int code;
            String message;
            try {
                result = post(timeout);
                code = result.getInt(responseCodeName);
                message = result.optString(responseMessageName, "");
            } catch (IOException | JSONException | RuntimeException e) {
                code = CONNECTION_FAILED;
                message = e.toString();
            }
            if (code != 0) {
                AppLogger.getInstance().log(AppLogger.LogCategory.NETWORK, 2, String.format("POST failed: %s(%d)", message, code));
            }
            deliver(code, message, result, completeHolder, successHolder, failHolder);
        }, "SendDataTask").start();
    }

    private void deliver(int code, String message, JSONObject result,
                         CompleteHolder completeHolder, SuccessHolder successHolder, FailHolder failHolder) {
        mainHandler.post(() -> {
            if (completeHolder != null) {
                completeHolder.complete();
            }
            if (code == 0) {
                if (successHolder != null) {
                    successHolder.success(result);
                }
            } else if (failHolder != null) {
                failHolder.fail(code, message);
            }
        });
    }

    private JSONObject post(int timeout) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = (formBody == null ? "" : formBody).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
