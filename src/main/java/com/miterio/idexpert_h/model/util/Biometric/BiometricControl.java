/*
 * Runs a strong biometric check and passes its outcome to a BiometricControlHolder. A caller picks
 * one of the two show overloads: the one taking an Activity builds an androidx BiometricPrompt,
 * and the other listens on the framework FingerprintManager behind an AlertDialog. Both paths send
 * errors through onError, non-matching fingers through onFailed, and successes straight to the
 * holder, and each of these is gated by deliver(). Lockout codes go to BiometricLock instead of
 * the ordinary error callback. stopFingerprint cancels whichever path was started and closes the
 * dialog.
 */
package com.miterio.idexpert_h.model.util.Biometric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.miterio.idexpert_h.R;

import app.logging.AppLogger;

/**
 * Strong biometric check for a screen: androidx BiometricPrompt from API 28, the framework
 * FingerprintManager with a small dialog below. Results reach the holder only while enabled.
 */
public class BiometricControl {

    /**
     * The cancel button of the dialog shown below API 28.
     */
    public interface AlertCancelEvent {
        void onClicked();
    }

    private final Context context;
    private BiometricControlHolder holder;
    /**
     * Starts false, so every result is dropped until setEnable(true) is called, even if a holder
     * is already set.
     */
    private boolean enable = false;
    /**
     * Only the overload that runs sets these, so stopFingerprint null-checks each one.
     */
    private BiometricPrompt biometricPrompt;
    private CancellationSignal cancellationSignal;
    private AlertDialog fingerprintDialog;

    public BiometricControl(Context context) {
        this.context = context;
    }

    public void setBiometricControlHolder(BiometricControlHolder holder) {
        this.holder = holder;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * True when a strong biometric is enrolled and usable.
     */
    public boolean canUseFingerprint() {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, is
        // logged with its code and gives false.
        int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (result != BiometricManager.BIOMETRIC_SUCCESS) {
            AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 1, "canAuthenticate: " + result);
        }
        return result == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * The one gate for every holder call; it also keeps a null holder from throwing inside a
     * callback.
     */
    private boolean deliver() {
        return enable && holder != null;
    }

    private void onError(int errorCode, CharSequence errString) {
        if (!deliver()) {
            return;
        }
        // Codes from the FingerprintManager path are compared against these same BiometricPrompt
        // constants.
        if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
            holder.BiometricLock(errorCode, errString);
        } else {
            holder.BiometricOnAuthenticationError(errorCode, errString);
        }
    }

    private void onFailed() {
        if (deliver()) {
            holder.BiometricOnAuthenticationFailed(context.getString(R.string.views_biometric_not_recognized));
        }
    }

    /**
     * API 28 and above: the system prompt over the given activity, which must be a FragmentActivity.
     */
    public void show(Activity activity, String title, String description) {
        // The cast throws ClassCastException for a plain Activity; the main executor makes the
        // holder run on the main thread.
        biometricPrompt = new BiometricPrompt((FragmentActivity) activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                onError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (deliver()) {
                    holder.BiometricOnAuthenticationSucceeded(result);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                BiometricControl.this.onFailed();
            }
        });
        // androidx rejects a BIOMETRIC_STRONG-only prompt without negative button text, so the
        // cancel label is needed for build() to succeed.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(context.getString(android.R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        // Returns at once; the outcome arrives later through the callback above.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Below API 28: listens on the FingerprintManager and shows title and description in a dialog
     * whose cancel button stops listening and tells cancelEvent.
     */
    @SuppressWarnings("deprecation")
    public void show(String title, String description, boolean cancelable, AlertCancelEvent cancelEvent) {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        // A new signal on each call, so a signal cancelled by an earlier stop does not abort this
        // one.
        cancellationSignal = new CancellationSignal();
        fingerprintDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(description)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // The cancel button stops the reader first, so no late result arrives after
                    // cancelEvent has run.
                    stopFingerprint();
                    if (cancelEvent != null) {
                        cancelEvent.onClicked();
                    }
                })
                .create();
        fingerprintDialog.show();
        try {
            // No crypto object, flags 0, and a null handler, so callbacks come on the main looper.
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // The dialog closes before the holder hears of the error, so the holder can
                    // show its own UI.
                    dismissDialog();
                    onError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    // Help hints only reach the holder; the dialog stays open and listening goes
                    // on.
                    if (deliver()) {
                        holder.BiometricOnAuthenticationHelp(helpCode, helpString);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    dismissDialog();
                    if (deliver()) {
                        holder.BiometricOnAuthenticationSucceeded(result);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // A non-matching finger leaves the dialog open and the reader listening for
                    // another try.
                    BiometricControl.this.onFailed();
                }
            }, null);
        } catch (SecurityException e) {
            // A SecurityException, thrown when the fingerprint permission is not held, is reported
            // as ERROR_HW_UNAVAILABLE with the exception text.
            AppLogger.getInstance().logException(AppLogger.LogCategory.BIOMETRICE, e);
            dismissDialog();
            onError(BiometricPrompt.ERROR_HW_UNAVAILABLE, e.toString());
        }
    }

    private void dismissDialog() {
        // The isShowing check makes a repeat call harmless, for example stopFingerprint after a
        // success has already closed the dialog.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }
    }

    /**
     * Stops listening: cancels the prompt or the fingerprint reader and closes the dialog.
     */
    public void stopFingerprint() {
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
        // The isCanceled check skips a second cancel when the stop button and stopFingerprint both
        // run.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        dismissDialog();
    }
}
