package com.miterio.idexpert_h.model.fido;

import android.content.Context;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.idexpert_h.R;

/** A failed FIDO verification: the authenticator's error code and the kind of error it means. */
public class FidoError {
    private final int errorCode;

    public FidoError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorInfo getErrorInfo() {
        for (ErrorInfo info : ErrorInfo.values()) {
            if (info.code != null && info.code.id == errorCode) {
                return info;
            }
        }
        return ErrorInfo.UNKNOWN;
    }

    /** Kinds of error, each with the title and message the error dialog shows. */
    public enum ErrorInfo {
        CANCELLED(ErrorCode.USER_CANCELLED, R.string.fido_error_cancelled_title, R.string.fido_error_cancelled_message),
        TIMEOUT(ErrorCode.USER_NOT_RESPONSIVE, R.string.fido_error_timeout_title, R.string.fido_error_timeout_message),
        LOCKED(ErrorCode.USER_LOCKOUT, R.string.fido_error_locked_title, R.string.fido_error_locked_message),
        NOT_ENROLLED(ErrorCode.USER_NOT_ENROLLED, R.string.fido_error_not_enrolled_title, R.string.fido_error_not_enrolled_message),
        KEY_LOST(ErrorCode.KEY_DISAPPEARED_PERMANENTLY, R.string.fido_error_key_lost_title, R.string.fido_error_key_lost_message),
        ALREADY_REGISTERED(ErrorCode.USER_ENROLLED_ALREADY, R.string.fido_error_registered_title, R.string.fido_error_registered_message),
        UNAVAILABLE(ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES, R.string.fido_error_unavailable_title, R.string.fido_error_unavailable_message),
        DENIED(ErrorCode.ACCESS_DENIED, R.string.fido_error_denied_title, R.string.fido_error_denied_message),
        INVALID_REQUEST(ErrorCode.INVALID_PARAMETER, R.string.fido_error_invalid_title, R.string.fido_error_invalid_message),
        CRYPTO(ErrorCode.CRYPTO_ERROR, R.string.fido_error_crypto_title, R.string.fido_error_crypto_message),
        /** Any other code, ErrorCode.ERROR included. */
        UNKNOWN(null, R.string.fido_error_unknown_title, R.string.fido_error_unknown_message);

        private final ErrorCode code;
        private final int title;
        private final int message;

        ErrorInfo(ErrorCode code, int title, int message) {
            this.code = code;
            this.title = title;
            this.message = message;
        }

        /** With withCode, the kind's error code follows in brackets (not for UNKNOWN, which has none). */
        public String getTitle(Context context, boolean withCode) {
            String text = context.getString(title);
            return withCode && code != null ? context.getString(R.string.fido_error_title_with_code, text, (int) code.id) : text;
        }

        /** The kind's message, followed on a new line by the failure's own text when there is one. */
        public String getMessage(Context context, String detail) {
            String text = context.getString(message);
            return detail == null || detail.isEmpty() ? text : text + "\n" + detail;
        }
    }
}
