/*
 * Retries verification when the biometric lock alert's button is pressed, using FIDO if the
 * activity has it enabled and fingerprint otherwise.
 */
package com.miterio.idexpert_h.controller;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final PushVerifyActivity owner;
    RetryClickListener(PushVerifyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.fidoEnable) {
            owner.verifyFido();
        } else {
            owner.verifyWithFingerprint();
        }
    }
}
