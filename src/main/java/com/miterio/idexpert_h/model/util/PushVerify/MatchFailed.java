package com.miterio.idexpert_h.model.util.PushVerify;

import android.content.Context;

import com.miterio.idexpert_h.R;

/**
 * Text for a QR code or verify data that could not be used, e.g. "(-100) not found params:pg".
 */
public class MatchFailed {

    public static String getMessage(Context context, int code, String text) {
        return context.getString(R.string.views_match_failed, code, text);
    }
}
