package com.miterio.idexpert_h.model.util.Biometric;

import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.BiometricPrompt;

/**
 * What a screen hears from BiometricControl. BiometricLock reports the lockout errors; every other
 * error goes to BiometricOnAuthenticationError.
 */
public interface BiometricControlHolder {
    void BiometricLock(int errorCode, CharSequence errString);

    void BiometricOnAuthenticationError(int errorCode, CharSequence errString);

    void BiometricOnAuthenticationFailed(String errString);

    void BiometricOnAuthenticationHelp(int helpCode, CharSequence helpString);

    /**
     * Below API 28, from the FingerprintManager.
     */
    void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);

    /**
     * From API 28, from the BiometricPrompt.
     */
    void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result);
}
