/*
 * Implements the phone's authenticator on top of the biometric prompt. Registration and
 * authentication both go through verifyUser, which posts a BiometricPrompt to the main looper.
 * After a successful verification, verifyUser gets a Signature from a deferred source and passes
 * it to the SignatureCallback, which is a RegisterCallback or an AuthCallback. Prompt errors are
 * mapped to UAF error codes, while a failed match keeps the prompt open, so each callback hears
 * either a signature or an error. allowWeakType decides both the accepted authenticator set and
 * whether the prompt shows a cancel button.
 */
package app.fido.asm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.idexpert_h.R;

import java.security.Signature;

import logging.Log;
import security.KeyBackendImpl;

/**
 * The phone's authenticator (aaid 0076#0001): the user is verified with the biometric prompt on
 * the caller's activity, then the keystore key signs. With the weak type allowed, a class 2
 * biometric or the device credential will do; otherwise only a class 3 biometric.
 */
public class BiometricAuthenticator extends AbstractAuthenticator {
    public static final String AAID = "0076#0001";

    /**
     * Fixed at construction, so isSupported and every prompt use the same authenticator set.
     */
    private final boolean allowWeakType;

    /**
     * Deferred so that the key is fetched only after the user was verified; any exception it
     * throws is reported as KEY_DISAPPEARED_PERMANENTLY.
     */
    private interface SignatureSource {
        Signature get() throws Exception;
    }

    public BiometricAuthenticator(Context context, boolean allowWeakType) {
        // describe is static because it must run before the super constructor receives its result.
        super(context, describe(context), new KeyBackendImpl());
        this.allowWeakType = allowWeakType;
    }

    private static Authenticator describe(Context context) {
        Authenticator a = new Authenticator();
        a.aaid = AAID;
        a.title = context.getString(R.string.fido_authenticator_title);
        a.description = context.getString(R.string.fido_authenticator_description);
        return a;
    }

    private int allowedAuthenticators() {
        // For example, false allows BIOMETRIC_STRONG alone, and true allows BIOMETRIC_WEAK or
        // DEVICE_CREDENTIAL.
        return allowWeakType
                ? BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                : BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }

    @Override
    public boolean isSupported() {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, counts
        // as unsupported.
        return BiometricManager.from(context).canAuthenticate(allowedAuthenticators()) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void runRegistration(String newKeyId, AsmRequest<RegisterIn> request, FidoClientActivity callerActivity, RegisterCallback callback) {
        String appId = request.args.appID;
        // The signature comes from the new key for this app id; RegisterCallback deletes that key
        // again on any error.
        verifyUser(callerActivity, R.string.fido_prompt_register_subtitle, callback, () -> backend.getSignatureFor(newKeyId, appId));
    }

    @Override
    public void runAuthentication(AsmRequest<AuthenticateIn> request, FidoClientActivity callerActivity, AuthCallback callback) {
        AuthenticateIn in = request.args;
        // Checked before any prompt is shown, so the user is not asked to verify for a request
        // that has nothing to sign.
        if (in.finalChallenge == null) {
            callback.onError(ErrorCode.INVALID_PARAMETER, "auth request without final challenge");
            return;
        }
        // AuthCallback later finds the record by the same app id and key id list.
        verifyUser(callerActivity, R.string.fido_prompt_auth_subtitle, callback, () -> getSignature(in.appID, in.keyIDs));
    }

    /** The criteria select this authenticator when their aaid list names it. */
    @Override
    public String extractAaid(MatchCriteria criteria, String caller, Boolean preferred) {
        // Only the aaid list is consulted; caller and preferred play no part, and null criteria or
        // a null list select nothing.
        if (criteria != null && criteria.aaid != null && criteria.aaid.contains(authenticator.aaid)) {
            return authenticator.aaid;
        }
        return null;
    }

    private void verifyUser(FidoClientActivity callerActivity, int subtitle, SignatureCallback callback, SignatureSource source) {
        FragmentActivity activity = callerActivity == null ? null : callerActivity.getActivity();
        // Without a live activity there is nothing to attach the prompt to, so the error is
        // answered at once.
        if (activity == null || activity.isFinishing()) {
            callback.onError(ErrorCode.ERROR, "no activity to verify the user on");
            return;
        }
        // Posted even on the main thread: the prompt adds a fragment, which cannot happen while the
        // caller is inside a fragment transaction (a push shown from a fragment's onCreateView).
        new Handler(Looper.getMainLooper()).post(() -> {
            // The main executor runs these callbacks on the main thread, so signing and the store
            // write in the SignatureCallback happen there.
            BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    Signature signature;
                    try {
                        signature = source.get();
                    } catch (Exception e) {
                        // The user was verified, but the key could not be loaded or set up.
                        callback.onError(ErrorCode.KEY_DISAPPEARED_PERMANENTLY, "key unusable: " + e.getMessage());
                        return;
                    }
                    callback.onSignature(signature);
                }

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    callback.onError(toErrorCode(errorCode), "(" + errorCode + ") " + errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    Log.d("user not recognised, the prompt stays");
                }
            });
            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.fido_prompt_title))
                    .setSubtitle(activity.getString(subtitle))
                    .setAllowedAuthenticators(allowedAuthenticators());
            // The androidx builder rejects a negative button when DEVICE_CREDENTIAL is allowed and
            // requires one when it is not, so this branch must follow allowWeakType.
            if (!allowWeakType) {
                // The device credential, when allowed, brings its own way out.
                info.setNegativeButtonText(activity.getString(android.R.string.cancel));
            }
            prompt.authenticate(info.build());
        });
    }

    /**
     * For example, ERROR_NEGATIVE_BUTTON from the cancel button gives USER_CANCELLED, and any
     * unlisted code gives ERROR.
     */
    private static ErrorCode toErrorCode(int promptError) {
        switch (promptError) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
                return ErrorCode.USER_CANCELLED;
            case BiometricPrompt.ERROR_TIMEOUT:
                return ErrorCode.USER_NOT_RESPONSIVE;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return ErrorCode.USER_LOCKOUT;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return ErrorCode.USER_NOT_ENROLLED;
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_NO_SPACE:
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                return ErrorCode.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
            default:
                return ErrorCode.ERROR;
        }
    }
}
