package com.miterio.idexpert_h.model.view.CommonUI.Verification.Callback;

/**
 * Answer of the verification-code dialog: the typed code, or a failure (code 0: the user cancelled).
 */
public interface CheckVerificationCallback {
    void onSuccess(String code);

    void onFailed(int code, String message);
}
