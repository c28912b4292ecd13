package com.miterio.idexpert_h.model.fido;

import android.content.Context;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.idexpert_h.R;

import security.FileStorage;

/**
 * A failed FIDO verification: its error code (an ErrorCode id, or a CGException's code) and the
 * kind of error it means.
 */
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
            if (info != ErrorInfo.UNKNOWN && info.code == errorCode) {
                return info;
            }
        }
        return ErrorInfo.UNKNOWN;
    }

    /** Kinds of error, each with the title and message the error dialog shows. */
    public enum ErrorInfo {
        TIMEOUT(ErrorCode.USER_NOT_RESPONSIVE.id, R.string.fido_error_timeout_title, R.string.fido_error_timeout_message),
        LOCKED(ErrorCode.USER_LOCKOUT.id, R.string.fido_error_locked_title, R.string.fido_error_locked_message),
        NOT_ENROLLED(ErrorCode.USER_NOT_ENROLLED.id, R.string.fido_error_not_enrolled_title, R.string.fido_error_not_enrolled_message),
        KEY_LOST(ErrorCode.KEY_DISAPPEARED_PERMANENTLY.id, R.string.fido_error_key_lost_title, R.string.fido_error_key_lost_message),
        UNAVAILABLE(ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES.id, R.string.fido_error_unavailable_title, R.string.fido_error_unavailable_message),
        INVALID_REQUEST(ErrorCode.INVALID_PARAMETER.id, R.string.fido_error_invalid_title, R.string.fido_error_invalid_message),
        CRYPTO(ErrorCode.CRYPTO_ERROR.id, R.string.fido_error_crypto_title, R.string.fido_error_crypto_message),
        STORE_UNREADABLE(FileStorage.STORE_UNREADABLE, R.string.fido_error_store_title, R.string.fido_error_store_message),
        /** Any other code, ErrorCode.ERROR included. */
        UNKNOWN(-1, R.string.fido_error_unknown_title, R.string.fido_error_unknown_message);

        private final int code;
        private final int title;
        private final int message;

        ErrorInfo(int code, int title, int message) {
            this.code = code;
            this.title = title;
            this.message = message;
        }

        /** With withCode, the kind's error code follows in brackets (not for UNKNOWN, which has none). */
        public String getTitle(Context context, boolean withCode) {
            String text = context.getString(title);
            return withCode && this != UNKNOWN ? context.getString(R.string.fido_error_title_with_code, text, code) : text;
        }

        /** The kind's message, followed on a new line by the failure's own text when there is one. */
        public String getMessage(Context context, String detail) {
            String text = context.getString(message);
            return detail == null || detail.isEmpty() ? text : text + "\n" + detail;
        }
    }
}
