/*
 * Shows an incoming push verification request, lets the user confirm or reject it, and reports the
 * choice back through PushSecondGeneration. onCreate binds the buttons, then loadPushRequest
 * builds the request summary from the stored push JSON and decides whether FIDO applies. A confirm
 * click is routed by the profile's settings to FIDO authentication, a biometric prompt, a
 * protection code check or a direct confirm, while cancel sends a cancel result. The success,
 * alert and failure callbacks from PushSecondGeneration end the activity. Buttons are disabled
 * while a step runs and re-enabled on failure, and the third recorded failure triggers cancel.
 */
package com.miterio.idexpert_h.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import com.miterio.exception.CGException;
import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.Extends.BaseActivity;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.fido.FidoAuthenticator;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.SettingManager;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_h.model.util.PushVerify.PushSecondGeneration;
import com.miterio.idexpert_h.model.util.SendDataTask;
import com.miterio.idexpert_h.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_h.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_h.model.view.PushProgressView;

import app.logging.AppLogger;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import security.FileStorage;

public class PushVerifyActivity extends BaseActivity implements View.OnClickListener, BiometricControlHolder {

    /**
     * Card that shows the title, the request summary and a loading indicator.
     */
    private PushProgressView cvMain;
    private ImageButton btCancel;
    private ImageButton btConfirm;

    private Context context;
    /**
     * Summary built by loadPushRequest; verifyWithFingerprint also uses it as the prompt
     * description.
     */
    private String message;
    /**
     * Holds the stored push data and sends the confirm or cancel result. It is created in
     * loadPushRequest, so it exists before any click can reach it.
     */
    private PushSecondGeneration _pushSecondGeneration;
    /**
     * Replaced on each verification attempt and kept so the success callbacks can stop the sensor.
     */
    private BiometricControl biometricControl;
    private CommonUI commonUI;
    /**
     * Package-private so RetryClickListener can pick the retry path. It is true only when the
     * stored FIDO preference is set and the push carries uafRequest.
     */
    boolean fidoEnable;

    /**
     * Counts failed local verifications; loadPushRequest resets it to zero.
     */
    private int failCount = 0;

    /**
     * On the third failure, when failCount reaches 3, this clicks cancel programmatically, which
     * disables the buttons and sends a cancel result.
     */
    private void registerFailure() {
        failCount += 1;
        if (failCount >= 3) {
            btCancel.callOnClick();
        }
    }

    /**
     * Toggles both buttons together, dims them to half opacity and shows the card's loading
     * indicator while disabled, so a second click cannot start another verification.
     */
    private void setButtonsEnabled(boolean enabled) {
        btConfirm.setEnabled(enabled);
        btCancel.setEnabled(enabled);
        if (enabled) {
            btConfirm.setAlpha(1.0f);
            btCancel.setAlpha(1.0f);
        } else {
            btConfirm.setAlpha(0.5f);
            btCancel.setAlpha(0.5f);
        }
        cvMain.showLoading(!enabled);
    }

    /**
     * true sends confirm at once. false starts one more check: FIDO when enabled, otherwise the
     * fingerprint path.
     */
    private void handleVerifyResult(boolean confirm){
        if(confirm)
            _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.confirm);
        else if(fidoEnable)
            verifyFido();
        else
            verifyWithFingerprint();
    }

    /**
     * Takes milliseconds since the epoch and formats them in the device's default time zone.
     * Callers multiply second-based timestamps by 1000.
     */
    private String formatTime(long time) {
        Date expire_date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(expire_date);
    }

    private void bindViews() {
        cvMain = findViewById(R.id.cvMain);
        btCancel = findViewById(R.id.btCancel);
        btConfirm = findViewById(R.id.btConfirm);
        btCancel.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
    }

    /**
     * Must run after bindViews because it writes to cvMain and the buttons.
     */
    private void loadPushRequest() {
        context = this;
        commonUI = new CommonUI(this);
        // These callbacks may arrive off the main thread, so each one posts its UI work through
        // runOnUiThread.
        _pushSecondGeneration = new PushSecondGeneration(this, new PushSecondGeneration.PushSecondGenerationInterface() {
            @Override
            public void PSG_Loading(Boolean loading, int title, int message) {
                runOnUiThread(() -> {
                    if (loading) {
                        commonUI.showLoading(title, message).show();
                    } else {
                        // Dismisses whichever dialog commonUI currently holds.
                        commonUI.getDialog().dismiss();
                    }
                });
            }

            @Override
            public void PSG_Alert(String title, String message) {
                runOnUiThread(() -> commonUI.showAlertDialog(message, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }));
            }

            @Override
            public void PSG_onSuccess() {
                runOnUiThread(() -> finish());
            }

            @Override
            public void PSG_onFailure(int code, String message) {
                runOnUiThread(() -> {
                    // The message wraps the numeric code between a prefix string and a suffix
                    // string; a connection failure gets its own message instead.
                    String showMsg = getString(R.string.push_failure_prefix) + code + getString(R.string.push_failure_suffix);
                    if (code == SendDataTask.CONNECTION_FAILED) {
                        showMsg = getString(R.string.push_failure_locked);
                    }
                    commonUI.showAlertDialog(showMsg, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                });
            }
        });
        String strPushData =  _pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_DATA);
        // With no stored push data, the screen keeps its layout defaults and sets no title or
        // message.
        if(strPushData != null) {
            try {
                JSONObject jRoot = new JSONObject(strPushData);
                // application and timeStamp are required; a missing key throws JSONException,
                // which is handled at the bottom of this method.
                String Application = jRoot.get("application").toString();
                String TimeStamp = jRoot.get("timeStamp").toString();
                String strPCName = null;
                String strClientIP = null;
                String strOperatorIP = null;
                String strApplicationIP = null;
                String strRedirectUrl = null;
                if (jRoot.has("otherInfo")) {
                    // otherInfo is re-parsed from its string form. Each of its keys is optional,
                    // and an absent key stays null and is left out of the summary.
                    JSONObject jOtherInfo = new JSONObject(jRoot.get("otherInfo").toString());
                    if ((jOtherInfo.has("PC_Name")))
                        strPCName = jOtherInfo.get("PC_Name").toString();
                    if ((jOtherInfo.has("Client_IP")))
                        strClientIP = jOtherInfo.get("Client_IP").toString();
                    if ((jOtherInfo.has("Operator_IP")))
                        strOperatorIP = jOtherInfo.get("Operator_IP").toString();
                    if ((jOtherInfo.has("Application_IP")))
                        strApplicationIP = jOtherInfo.get("Application_IP").toString();
                    if ((jOtherInfo.has("Redirect_Url")))
                        strRedirectUrl = jOtherInfo.get("Redirect_Url").toString();
                }

                String QPin = _pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_QRID);
                // Underscores become spaces in the application, PC name and client IP; the
                // operator IP, application IP and redirect URL are shown unchanged.
                message = getString(R.string.push_application) + ":" + Application.replace("_", " ");
                message += "\n" + getString(R.string.push_account) + ":" + _pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_ACCOUNT);
                // timeStamp is in seconds. For example, "60" becomes 60000 ms before formatting.
                String strExpireDate = formatTime(Long.valueOf(TimeStamp) * 1000);
                message += "\n" + getString(R.string.push_time, strExpireDate);
                // This step only logs. A bad or missing request timestamp is logged as an
                // exception and does not stop the screen from loading.
                try {
                    long timeStamp = Long.valueOf(_pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_TIMESTAMP)) * 1000;
                    String requestTime = formatTime(timeStamp);
                    String text = String.format("QPin: %s, requestTime: %s", QPin, requestTime);
                    AppLogger.getInstance().log(AppLogger.LogCategory.PSG, 1, text);
                } catch (Exception ex) {
                    AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, ex);
                }

                if (strPCName != null)
                    message += "\n" + getString(R.string.push_pc_name) + ":" + strPCName.replace("_", " ");
                if (strClientIP != null)
                    message += "\n" + getString(R.string.push_client_ip) + ":" + strClientIP.replace("_", " ");
                if (strOperatorIP != null)
                    message += "\n" + getString(R.string.push_operator_ip) + ":" + strOperatorIP;
                if (strApplicationIP != null)
                    message += "\n" + getString(R.string.push_application_ip) + ":" + strApplicationIP;
                if (QPin != null)
                    message += "\n" + getString(R.string.push_qpin) + ":" + QPin;
                if (strRedirectUrl != null)
                    message += "\n" + getString(R.string.push_redirect_url) + ":" + strRedirectUrl;

                // The card is updated only after the whole summary has been built.
                cvMain.hiddenPoint();
                cvMain.setTitle(getString(R.string.push_verify_title));
                cvMain.setMessage(message);

                fidoEnable = false;
                // FIDO needs both the stored preference and a uafRequest in the push; otherwise
                // confirm goes through the profile-based checks.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PushSecondGeneration.PSG_Data.PSG_ISFIDO.toString(), false) && jRoot.has("uafRequest")) {
                    fidoEnable = true;
                }

                failCount = 0;
                //加上認證...
                btCancel.setVisibility(View.VISIBLE);
                btConfirm.setVisibility(View.VISIBLE);
                // The profile is looked up by the serial number stored with the push.
                Profile profile = ProfileManager.getInstance().getProfile(_pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_SN));

                // The confirm icon switches to the verify variant when FIDO is enabled, when the
                // verification state is 1, or when the state is 0 and fingerprint is enabled.
                if ((fidoEnable||
                        profile.getVerificationState() == 1)
                        ||
                        (profile.getVerificationState() == 0 && SettingManager.getInstance().isEnableFingerPrint())
                )
                    btConfirm.setImageDrawable(getDrawable(R.drawable.btn_confirm_verify));

            } catch (JSONException e) {
                // A parse error shows the raw exception text, and dismissing the alert closes the
                // activity.
                e.printStackTrace();
                commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
            }
        }
    }

    /**
     * Used when protection is on with verification state 1. Its own holder never sends cancel:
     * errors and failures count toward registerFailure, and success confirms.
     */
    private void verifyWithBiometric(){
        biometricControl = new BiometricControl(PushVerifyActivity.this);
        if(biometricControl.canUseFingerprint()) {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricLock(int errorCode, CharSequence errString) {
                    setButtonsEnabled(true);
                    commonUI.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> {
                        registerFailure();
                    });
                }

                @Override
                public void BiometricOnAuthenticationError(int errMsgId, CharSequence errString) {
                    setButtonsEnabled(true);
                    // An error counts at once, unlike lock and mismatch, which count when their
                    // dialog button is pressed.
                    registerFailure();
                    Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void BiometricOnAuthenticationFailed(String errString) {
                    setButtonsEnabled(true);
                    commonUI.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> {
                        registerFailure();
                    });
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    handleVerifyResult(true);
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    handleVerifyResult(true);
                }

                @Override
                public void BiometricOnAuthenticationHelp(int helpCode, CharSequence helpString) {

                }
            });
            String title = getString(R.string.biometric_title);
            String desc = getString(R.string.biometric_description);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricControl.show(PushVerifyActivity.this, title, desc);
            } else {
                biometricControl.show(title, desc, true, null);
            }
            biometricControl.setEnable(true);
        }
        else {
            // When no usable sensor is found, the buttons are re-enabled and the user is offered
            // the security settings.
            setButtonsEnabled(true);
            commonUI.showAlertDialogWithPositive(R.string.biometric_title, R.string.biometric_unavailable_message, R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PushVerifyActivity.this.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }, true);
        }
    }

    /**
     * Package-private and final so RetryClickListener can call it. If fingerprint is disabled in
     * settings, it confirms straight away. The activity itself is the holder, so results arrive in
     * the overridden callbacks below.
     */
    final void verifyWithFingerprint() {
        if(SettingManager.getInstance().isEnableFingerPrint()) {
            biometricControl = new BiometricControl(PushVerifyActivity.this);
            biometricControl.setBiometricControlHolder(this);
            if (biometricControl.canUseFingerprint()) {
                String title = getString(R.string.push_verify_title);
                // The prompt shows the same request summary as the card.
                String desc = message;
                biometricControl.setEnable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    biometricControl.show(PushVerifyActivity.this, title, desc);
                } else {
                    // On pre-P devices, cancelling the dialog re-enables the buttons.
                    biometricControl.show(title, desc, true, new BiometricControl.AlertCancelEvent() {
                        @Override
                        public void onClicked() {
                            setButtonsEnabled(true);
                        }
                    });
                }
            } else {
                setButtonsEnabled(true);
                commonUI.showAlertDialogWithPositive(R.string.biometric_title, R.string.biometric_unavailable_message, R.string.go_to_settings,
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)), true);
            }
        } else {
            _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.confirm);
        }
    }
    @Override
    public void BiometricLock(int errorCode, CharSequence errString) {
        runOnUiThread(() -> {
            setButtonsEnabled(true);
            // Pressing the alert's button runs RetryClickListener, which retries FIDO or
            // fingerprint.
            commonUI.showAlertDialog(String.format("(%s) %s", errorCode, getString(R.string.biometric_locked_message, getString(android.R.string.ok))), new RetryClickListener(PushVerifyActivity.this));
        });
    }

    @Override
    public void BiometricOnAuthenticationError(int errMsgId, CharSequence errString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationError] [%d] %s", errMsgId, errString));
        setButtonsEnabled(true);
        // Codes -1 and 5 only re-enable the buttons. Any other error on P and above also shows a
        // toast and sends cancel, which ends the request. Below P, only the buttons are
        // re-enabled.
        if(errMsgId != -1 && errMsgId != 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
                _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.cancel);
            }
        }
    }

    @Override
    public void BiometricOnAuthenticationFailed(String errString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationFailed] %s", errString));
        // A failed match here does not count toward failCount.
        setButtonsEnabled(true);
        Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushVerifyActivity.BiometricOnAuthenticationHelp] [%d] %s", helpMsgId, helpString));
        Toast.makeText(this, helpString.toString(), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The sensor is stopped before the confirm is sent.
        if(biometricControl != null)
            biometricControl.stopFingerprint();
        _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.confirm);
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if(biometricControl != null)
            biometricControl.stopFingerprint();
        _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.confirm);
    }

    /**
     * Re-reads the stored push data rather than reusing the parse from loadPushRequest. The
     * uafRequest is decoded from URL-safe Base64 to a UTF-8 string and authenticated against the
     * profile. Success sends confirm with the authenticator's result, and failure sends cancel
     * with no payload.
     */
    public void verifyFido(){
        try {
            String strPushData =  _pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_DATA);
            JSONObject jRoot = new JSONObject(strPushData);
            String request = jRoot.get("uafRequest").toString();

            byte[] decodedBytes = Base64.decode(request, Base64.URL_SAFE);
            String decodedString = new String(decodedBytes, "UTF-8");

            String sn = _pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_SN);
            final Profile profile = ProfileManager.getInstance().getProfile(sn);
            FidoAuthenticator fidoCore = new FidoAuthenticator(context, profile, profile.isFidoAllowWeakType());
            fidoCore.authenticate(profile, decodedString, new FidoAuthenticator.AuthenticateCallback() {
                @Override
                public void onSuccess(String result) {
                    runOnUiThread(() -> {
                        _pushSecondGeneration.send_qrcode_verify_result_fido(PushSecondGeneration.send_operation.confirm, result);
                    });
                }

                @Override
                public void onFailed(int errorCode, String s) {
                    runOnUiThread(() -> {
                        _pushSecondGeneration.send_qrcode_verify_result_fido(PushSecondGeneration.send_operation.cancel, null);
                    });
                }
            });
        }catch (UnsupportedEncodingException | JSONException e){
            runOnUiThread(() -> {
                commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
            });
        } catch (CGException e) {
            // When the store is unreadable, three named preference files are cleared before the
            // error is shown.
            if(e.getErrorCode()==FileStorage.STORE_UNREADABLE) {
                getSharedPreferences("0076#0001_data",MODE_PRIVATE)
                        .edit().clear().apply();
                getSharedPreferences("0076#0003_data",MODE_PRIVATE)
                        .edit().clear().apply();
                getSharedPreferences("0076#9001_data",MODE_PRIVATE)
                        .edit().clear().apply();
            }
            runOnUiThread(() -> {
                commonUI.showAlertDialog(e.toString(), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
            });
        }
    }
    @Override
    public void onClick(View view) {
        // Both buttons are disabled first to block a double submission; the failure paths
        // re-enable them.
        if(view.getId() == R.id.btConfirm || view.getId() == R.id.btCancel) {
            setButtonsEnabled(false);
        }
        if(view.getId() == R.id.btConfirm) {  //Yes
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click confirm push notification.");
            // Routing order: a FIDO token first, then protection with state 1 (biometrics),
            // protection with state 2 (code entry), and otherwise handleVerifyResult(false).
            Profile profileTemp = ProfileManager.getInstance().getProfile(_pushSecondGeneration.getData(PushSecondGeneration.PSG_Data.PSG_SN));
            if(profileTemp.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()){
                handleVerifyResult(false);
            }else if(profileTemp.isFidoToken()){
                handleVerifyResult(false);
            }else if(profileTemp.getEnableVerifyProtection() == 1 && profileTemp.getVerificationState() == 1 ){
                verifyWithBiometric();
            }else if(profileTemp.getEnableVerifyProtection() == 1 && profileTemp.getVerificationState() == 2){
                String title = getString(R.string.protection_title);
                String message = getString(R.string.protection_message);
                String enterText = getString(R.string.protection_enter);
                // The entered code is compared with the profile's stored verification code. A
                // match confirms, and a mismatch counts a failure when the alert's button is
                // pressed.
                commonUI.checkProtection("", title, message, enterText, new CheckVerificationCallback() {
                    @Override
                    public void onSuccess(String code) {
                        if(profileTemp == null || profileTemp.getVerificationCode().equals(code)) {
                            handleVerifyResult(true);
                        } else {
                            setButtonsEnabled(true);
                            commonUI.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> {
                                registerFailure();
                            });
                        }
                    }
                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        setButtonsEnabled(true);
                        // errorCode 0 only re-enables the buttons, with no alert and no failure
                        // counted.
                        if(errorCode != 0){
                            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", errorMessage, errorCode));
                            commonUI.showAlertDialog(errorMessage, (dialog, which) -> {
                                registerFailure();
                            });
                        }
                    }
                });
            }
            else {
                handleVerifyResult(false);
            }
        } else if(view.getId() == R.id.btCancel) {  //No
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click cancel push notification.");
            // The server callbacks then close the activity.
            _pushSecondGeneration.send_qrcode_verify_result(PushSecondGeneration.send_operation.cancel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_verify);
        // bindViews must come before loadPushRequest, which writes to the views.
        bindViews();
        loadPushRequest();
    }
}
