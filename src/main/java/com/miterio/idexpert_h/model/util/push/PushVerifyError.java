package com.miterio.idexpert_h.model.util.push;

import com.miterio.idexpert_h.R;

/**
 * Why an answer to a push went wrong on this side; getString() is the text to show.
 */
public enum PushVerifyError {
    HTTP_ERROR(R.string.corepush_http_error);

    private final int stringId;

    PushVerifyError(int stringId) {
        this.stringId = stringId;
    }

    public int getString() {
        return stringId;
    }
}
