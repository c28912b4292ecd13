package app.fido.asm;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import logging.Log;

/** Builds the answers that carry no data of their own: the data is {"message": text}. */
public final class ResponseFactory {
    private ResponseFactory() {
    }

    public static AsmResponse<JSONObject> build(ErrorCode code, List<Object> exts, String message) {
        if (code != ErrorCode.NO_ERROR) {
            Log.e(code + ": " + message);
        }
        AsmResponse<JSONObject> response = new AsmResponse<>();
        response.statusCode = code.id;
        response.exts = exts == null ? new ArrayList<>() : new ArrayList<>(exts);
        try {
            response.responseData = new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    /** base64url without padding, as the answers carry keys and signatures. */
    public static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The text an answer carries, or "" when it has none. */
    public static String messageOf(AsmResponse response) {
        return response.responseData instanceof JSONObject ? ((JSONObject) response.responseData).optString("message") : "";
    }
}
