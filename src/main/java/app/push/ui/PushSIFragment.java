/*
 * Runs the screen where a pending push request is confirmed or cancelled, and the idle screen
 * shown when none is pending. onCreateView and reset get a PushVerification from PushManager,
 * register this fragment as its updater and run checkLocation before calling start. The
 * verification then drives the fragment through show, update, timeout, the reply callbacks and
 * reset. onClick picks FIDO, fingerprint, verification-code or plain confirmation from the push's
 * profile, and biometric results return through the BiometricControlHolder methods. The static
 * PushVerification.state is set to TIMEOUT by timeout and back to NORMAL when the timeout dialog
 * is clicked; the geofence callbacks read it.
 */
package app.push.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.logging.AppLogger;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.controller.MainActivity;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.fido.FidoError;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.manager.RecordManager;
import com.miterio.idexpert_h.model.manager.SettingManager;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_h.model.util.CommonUtils;
import com.miterio.idexpert_h.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_h.model.util.Geofencing.GeofencingGsonFormat;
import com.miterio.idexpert_h.model.util.LocationUtils;
import com.miterio.idexpert_h.model.util.Log.LogUploader;
import com.miterio.idexpert_h.model.util.SendDataTask;
import com.miterio.idexpert_h.model.util.UmengHelper;
import com.miterio.idexpert_h.model.util.push.PushVerification;
import com.miterio.idexpert_h.model.util.push.PushVerifyError;
import com.miterio.idexpert_h.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_h.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_h.model.view.PushProgressView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSIFragment extends Fragment implements View.OnClickListener, PushVerification.PushVerificationHolder, BiometricControlHolder {
    /**
     * Package-visible so LocationVerifyCallback can hide and disable both buttons while the range
     * check is loading.
     */
    ImageButton confirmButton;
    ImageButton cancelButton;
    private TextView hintText;
    private Button fingerprintStopButton;
    private TextView recordText;
    private Button manualPushButton;
    /**
     * Shared with LocationVerifyCallback, which toggles its loading indicator.
     */
    PushProgressView progressView;

    private LinearLayout manualPanel;

    CommonUI commonUI;
    private BiometricControl biometricControl;
    /**
     * Its bean holds the location passed to most confirm and cancel calls. The geofence callbacks
     * overwrite it with error codes on failure.
     */
    Geofencing geofencing;

    public interface LocationReadyCallback {
        void onLocationReady();
    }
    /**
     * Replaced by each checkLocation call with the callback of the latest check.
     */
    public LocationReadyCallback locationCallback;

    private SharedPreferences preferences;
    private Activity activity;
    private Profile profile;
    /**
     * Static, so it outlives this instance. Once showLastRecord has found any record, idle screens
     * show the last record instead of the enable-push prompt. Nothing in this class sets it back
     * to false.
     */
    private static Boolean hasRecord = false;
    private ProfileManager profileManager;
    private PushManager pushManager;
    private SettingManager settingManager;
    private RecordManager recordManager;
    /**
     * Null means no push is pending; onResume and refreshVisibility treat null as the idle state.
     * Package-visible for the geofence and retry helpers.
     */
    PushVerification pushVerification;
    /**
     * Time in milliseconds of the last click onClick accepted, used to drop repeated clicks within
     * one second.
     */
    private long lastClickTime = 0L;
    /**
     * Failed user-verification attempts for the current push, set back to zero by showVerifyUi.
     */
    private int retryCount = 0;

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed.
     * When the launched activity returns, the selected profile is read again.
     */
    private final ActivityResultLauncher<Intent> profileSelectLauncher =
            registerForActivityResult(new StartActivityForResult(), result -> {
                profile = ProfileManager.getInstance().getSelectProfile();
            });

    /**
     * Called from the retry dialogs. The third failure (retryCount reaches 3) clicks cancel
     * programmatically, which goes through onClick and cancels the push if the cancel button is
     * enabled.
     */
    private void countRetry() {
        retryCount++;
        if (retryCount >= 3) {
            cancelButton.callOnClick();
        }
    }

    /**
     * Disabled buttons are drawn at half opacity while the progress indicator shows. Enabling
     * restores full opacity and hides the indicator.
     */
    private void setButtonsEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        if (enabled) {
            confirmButton.setAlpha(1f);
            cancelButton.setAlpha(1f);
        } else {
            confirmButton.setAlpha(0.5f);
            cancelButton.setAlpha(0.5f);
        }
        progressView.showLoading(!enabled);
    }

    /**
     * Returns true only when the active network exists, has capabilities, and uses Wi-Fi,
     * cellular, Ethernet or Bluetooth transport. A null network or null capabilities gives false.
     */
    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * certifiedProfile true means the user already passed this screen's own check (fingerprint
     * dialog or verification code), so the push is confirmed at once with the profile's push key
     * and the geofencing location. Otherwise FIDO or the fingerprint setting leads to
     * startUserVerification, and anything else confirms directly. The buttons are disabled first
     * in every case.
     */
    private void confirmPush(boolean certifiedProfile) {
        setButtonsEnabled(false);
        if (certifiedProfile) {
            pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            dismissNotification();
        } else if (pushVerification.useFido() || settingManager.isEnableFingerPrint()) {
            // The detached state is only logged and reported as a non-fatal exception;
            // verification is still started.
            if (!isAdded()) {
                String message = "The fragment is not currently added to its activity.";
                logInfo(AppLogger.LogCategory.PUSH, message);
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
            }

            startUserVerification();
        } else {
            pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            dismissNotification();
        }
    }

    /**
     * Click handler of the timeout dialog. It returns the shared state to NORMAL so the geofence
     * callbacks act on results again.
     */
    private static void resetState(DialogInterface dialog, int result) {
        PushVerification.state = PushVerification.STATE.NORMAL;
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one for this push.
     */
    final void dismissNotification() {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        notificationManager.cancelAll();
    }

    /**
     * Acts only when push is enabled for the selected profile (isSandEnablePush). The request is
     * posted with a 10000 ms timeout and reads its result from the returnCode and msg fields.
     * Success clears the flag and saves the profile. Success and failure both redraw the enable
     * prompt, and complete hides the loading indicator.
     */
    private void cancelPushActivate() {
        Profile selectedProfile = profileManager.getSelectProfile();

        if (selectedProfile.isSandEnablePush()) {
            SendDataTask task = UmengHelper.getInstance().offlineCancelPushActivate(selectedProfile);
            task.setResponseCodeName("returnCode");
            task.setResponseMessageName("msg");
            task.postWithHolder(10000, new SendDataTask.CompleteHolder() {
                @Override
                public void complete() {
                    progressView.showLoading(Boolean.FALSE);
                }
            }, new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject result) {
                    selectedProfile.setSandEnablePush(false);
                    profileManager.updateProfile(selectedProfile).log(selectedProfile.getShortSn(), getClass());
                    showEnablePushPrompt();
                }
            }, new SendDataTask.FailHolder() {
                @Override
                public void fail(int code, String message) {
                    showEnablePushPrompt();
                    // CONNECTION_FAILED gets the localized connection error. Any other code shows
                    // the message text from the response.
                    if (code == SendDataTask.CONNECTION_FAILED) {
                        commonUI.showAlertDialog(getString(R.string.connection_error), null);
                    } else {
                        commonUI.showAlertDialog(message, null);
                    }
                }
            });
        }
    }

    /**
     * Counterpart of cancelPushActivate: registers the push id for the selected profile, and on
     * success sets the flag to true and saves the profile. It posts with the same timeout and
     * field names, and has no isSandEnablePush guard.
     */
    private void registerUpload() {
        Profile selectedProfile = profileManager.getSelectProfile();
        UmengHelper umengHelper = UmengHelper.getInstance();

        umengHelper.init(activity);
        SendDataTask task = umengHelper.offlineRegisterUploadPushId(selectedProfile);
        task.setResponseCodeName("returnCode");
        task.setResponseMessageName("msg");
        task.postWithHolder(10000, new SendDataTask.CompleteHolder() {
            @Override
            public void complete() {
                progressView.showLoading(Boolean.FALSE);
            }
        }, new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject result) {
                selectedProfile.setSandEnablePush(true);
                profileManager.updateProfile(selectedProfile).log(selectedProfile.getShortSn(), getClass());
                showEnablePushPrompt();
            }
        }, new SendDataTask.FailHolder() {
            @Override
            public void fail(int code, String message) {
                showEnablePushPrompt();
                if (code == SendDataTask.CONNECTION_FAILED) {
                    commonUI.showAlertDialog(getString(R.string.connection_error), null);
                } else {
                    commonUI.showAlertDialog(message, null);
                }
            }
        });
    }

    /**
     * Stores the push as a record. When getLastRecord returns a record whose pgId differs from
     * this push's, the timeout history for that record is downloaded across all profiles and
     * saved. The push's profile, found by serial number, then becomes the selected one, with the
     * push's URL as its pg URL.
     */
    private void handlePushData(PushData pushData) {
        recordManager.addRecord(pushData);

        PushData lastRecord = recordManager.getLastRecord();
        if (lastRecord != null && lastRecord.getPgId() != null && !lastRecord.getPgId().equals(pushData.getPgId())) {
            pushManager.downloadTimeoutHistory(lastRecord, profileManager.getProfileList(), new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject result) {
                    recordManager.saveHistory(result);
                }
            });
        }

        // update profile or not
        profile = profileManager.getProfile(pushData.getSn());

        // No profile matches the push's serial number, so the user is told and can only cancel.
        if (profile == null) {
            showCancelDialog();
        } else {
            profile.setSelected(PreferenceManager.getDefaultSharedPreferences(activity)).log(profile.getShortSn(), getClass());
            profile.setPgUrl(pushData.getUrl());
            // A profile enabled on the server side but not locally is marked enabled before
            // saving.
            if (!profile.isEnablePush() && profile.isSandEnablePush()) {
                profile.setEnablePush(true);
            }
            profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
        }
    }

    /**
     * false maps to INVISIBLE, not GONE, so hidden views keep their space in the layout.
     */
    private int toVisibility(boolean value) {
        if (value) {
            return View.VISIBLE;
        }
        return View.INVISIBLE;
    }

    /**
     * Each record PushManager reports back is added to the record manager.
     */
    private void refreshPushRecords() {
        pushManager.refresh(new PushManager.RefreshRecordHolder() {
            public void refresh(PushData record) {
                recordManager.addRecord(record);
            }
        });
    }

    private void showMessage(int messageId) {
        new CommonUI(activity).showAlertDialog(messageId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the push id from default preferences under PREF_PUSH_ID. A missing or empty id shows
     * get_push_failed with the suffix "-1", and no request is made.
     */
    private void requestManualPush() {
        String pushId = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_PUSH_ID", null);
        if (pushId == null || pushId.length() == 0) {
            new CommonUI(activity).showAlertDialog(getString(R.string.get_push_failed) + "-1", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        fetchUnverifiedPush(pushId);
    }

    /**
     * Fails early with the suffix "-2" when the selected profile has no serial number, and with
     * pg_url_not_set when it has no pg URL. An empty serial number or push id is only logged, and
     * the request is still sent.
     */
    private void fetchUnverifiedPush(String pushId) {
        Profile selectedProfile = profileManager.getSelectProfile();
        String sn = selectedProfile.getSn();
        if (sn == null) {
            new CommonUI(activity).showAlertDialog(getString(R.string.get_push_failed) + "-2", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        String pgUrl = selectedProfile.getPgUrl();
        if (pgUrl == null || pgUrl.length() == 0) {
            showMessage(R.string.pg_url_not_set);
            return;
        }

        if (sn.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: sn is EMPTY.");
        }
        if (pushId == null || pushId.isEmpty()) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 2, "getUnverifiedPush: pushId is EMPTY.");
        }
        // For example, sn "A1" and pushId "p9" give
        // "operation=get_unverified_push&sn=A1&pushId=p9".
        String params = "operation=get_unverified_push&sn=" + sn + "&pushId=" + pushId;
        SendDataTask sendDataTask = new SendDataTask(pgUrl, params);
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");
        // Reads the result from the code and message fields. complete re-enables the manual button
        // and hides loading after success and after failure.
        sendDataTask.postWithHolder(
                10000, new SendDataTask.CompleteHolder() {
                    @Override
                    public void complete() {
                        manualPushButton.setEnabled(true);
                        progressView.showLoading(Boolean.FALSE);
                    }
                }, new SendDataTask.SuccessHolder() {
                    @Override
                    public void success(JSONObject result) {
                        handleUnverifiedPush(result);
                    }
                }, new SendDataTask.FailHolder() {
                    @Override
                    public void fail(int code, String message) {
                        if (hasRecord) {
                            progressView.recordStatus(true);
                        }
                        showPushError(code, message);
                    }
                }
        );

        // These lines run right after posting, before any callback. While hasRecord is set, the
        // record status is hidden during the request and shown again on failure.
        manualPushButton.setEnabled(false);
        progressView.showLoading(Boolean.TRUE);
        if (hasRecord) {
            progressView.recordStatus(false);
        }
    }

    /**
     * Codes 66001, 66002, 66003, 66303 and CONNECTION_FAILED map to localized strings. Any other
     * code keeps the raw form: message "busy" with code 500 shows "Error:busy(500)".
     */
    private void showPushError(int code, String message) {
        String text = "Error:" + message + "(" + code + ")";
        // map known error codes to localized messages
        switch (code) {
            case SendDataTask.CONNECTION_FAILED:
                text = activity.getString(R.string.connection_error);
                break;
            case 66001:
                text = activity.getString(R.string.push_error_66001);
                break;
            case 66002:
                text = activity.getString(R.string.push_error_66002);
                break;
            case 66003:
                text = activity.getString(R.string.push_error_66003);
                break;
            case 66303:
                text = activity.getString(R.string.server_error);
                break;
            default:
                break;
        }
        new CommonUI(activity).showAlertDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a manual PushData from pushTitle and pushContent and hands it to PushManager. It
     * redraws the idle view, then generates a new verification and starts it once the location
     * check is done. A missing key throws JSONException, which is only logged.
     */
    private void handleUnverifiedPush(JSONObject respond) {
        try {
            String pushTitle = respond.getString("pushTitle");
            String pushContent = respond.getString("pushContent");

            PushData pushData = new PushData(pushTitle, pushContent);
            pushData.setManual(true);
            pushData.log(activity, PushSIFragment.class.getSimpleName());

            pushManager.catchPush(pushData);
            // Runs while pushVerification still holds its value from before the new verification
            // is generated.
            refreshVisibility();
            pushVerification = pushManager.generatePushVerification();
            pushVerification.setUpdater(this);
            checkLocation(this::startVerificationAfterPush);
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
        }
    }

    private void startVerificationAfterPush() {
        pushVerification.start(this);
    }

    /**
     * This fragment is the click listener for all four buttons; onClick tells them apart by view
     * id.
     */
    private void bindViews(View root) {
        progressView = root.findViewById(R.id.push_progress_view);
        hintText = root.findViewById(R.id.hint_text);
        confirmButton = root.findViewById(R.id.confirm_button);
        cancelButton = root.findViewById(R.id.cancel_button);
        fingerprintStopButton = root.findViewById(R.id.fingerprint_stop_button);
        manualPushButton = root.findViewById(R.id.manual_push_button);
        manualPanel = root.findViewById(R.id.manual_panel);
        recordText = root.findViewById(R.id.record_text);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        fingerprintStopButton.setOnClickListener(this);
        manualPushButton.setOnClickListener(this);
    }

    /**
     * Used when the push's profile has verification protection 1 and verification state 1. A new
     * BiometricControl is created on each call. If fingerprints cannot be used, a dialog offers to
     * open the security settings. Otherwise a holder local to this call confirms with
     * certifiedProfile true on success, and counts a retry on failure, error or lockout.
     */
    private void startFingerprintAuth() {
        biometricControl = new BiometricControl(activity);
        if (!biometricControl.canUseFingerprint()) {
            commonUI.showAlertDialogWithPositive(R.string.fingerprint_title, R.string.fingerprint_not_enrolled, R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }, true);
        } else {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // Both success overloads, one for the older fingerprint API and one for
                    // BiometricPrompt, confirm the same way.
                    confirmPush(true);
                }

                @Override
                public void BiometricOnAuthenticationFailed(String errorString) {
                    commonUI.showAlertDialog(getString(R.string.verification_failed), (dialog, which) -> retryAfterFailure(dialog, which)
                    );
                }

                private void retryAfterFailure(DialogInterface dialog, int which) {
                    countRetry();
                }

                @Override
                public void BiometricOnAuthenticationError(int code, CharSequence result) {
                    countRetry();
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void BiometricLock(int code, CharSequence message) {
                    commonUI.showAlertDialog(
                            getString(R.string.verification_failed),
                            (dialog, which) -> retryAfterLock(dialog, which)
                    );
                }

                private void retryAfterLock(DialogInterface dialog, int which) {
                    countRetry();
                }

                @Override
                public void BiometricOnAuthenticationHelp(int code, CharSequence message) {
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    confirmPush(true);
                }
            });

            String title = getString(R.string.fingerprint_title);
            String description = getString(R.string.fingerprint_description);
            // Android P and later use the form that takes the activity; older versions use the
            // form with a cancel flag and no cancel handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricControl.show(activity, title, description);
            } else {
                biometricControl.show(title, description, true, null);
            }
            biometricControl.setEnable(true);
        }
    }

    /**
     * countdown is handed to the progress view: 30 from onCreateView, or the timeout
     * passed to show. There are three layouts. Fingerprint mode (no FIDO, fingerprint setting on)
     * shows only the stop button. FIDO hides all three buttons. Otherwise confirm and cancel are
     * shown.
     */
    private void showVerifyUi(long countdown) {
        progressView.reset();
        progressView.recordStatus(false);
        progressView.start(pushVerification.getTitle(getActivity()), pushVerification.getLocalize(getActivity()), countdown, !pushVerification.useFido() && settingManager.isEnableFingerPrint());
        recordText.setVisibility(View.INVISIBLE);
        manualPanel.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.GONE);
        manualPushButton.setVisibility(View.INVISIBLE);
        fingerprintStopButton.setVisibility(toVisibility(!pushVerification.useFido() && settingManager.isEnableFingerPrint()));
        confirmButton.setVisibility(toVisibility(!pushVerification.useFido() && !settingManager.isEnableFingerPrint()));
        cancelButton.setVisibility(toVisibility(!pushVerification.useFido() && !settingManager.isEnableFingerPrint()));

        // Each new display starts with zero failed attempts.
        retryCount = 0;
        // Recomputes the visibility already set above and makes the enabled state match. VISIBLE
        // occurs only with FIDO off and the fingerprint setting off. In that case the icon
        // condition reduces to getVerificationState() == 1, so only such profiles get the verify
        // icon.
        int val = toVisibility(!pushVerification.useFido() && !settingManager.isEnableFingerPrint());
        confirmButton.setVisibility(val);
        if (val == View.VISIBLE) {
            Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());
            if (profile != null && (pushVerification.useFido() || (profile.getVerificationState() == 1 || (profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint())))) {
                confirmButton.setImageDrawable(activity.getDrawable(R.drawable.ic_confirm_verify));
            }
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }

        int val2 = toVisibility(!pushVerification.useFido() && !settingManager.isEnableFingerPrint());
        cancelButton.setVisibility(val2);
        if (val2 == View.VISIBLE) {
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(false);
        }

        // Fingerprint mode keeps the record status shown next to the stop button.
        if (!pushVerification.useFido() && settingManager.isEnableFingerPrint()) {
            progressView.recordStatus(true);
        }
    }

    /**
     * A FIDO-token profile that already has push enabled gets only the no-push view and a
     * navigation icon update. For other profiles, the message and button depend on
     * isSandEnablePush. Enabled shows push_enabled_message with a confirm button. Disabled shows
     * the FIDO or the plain enable message, chosen by hasFidoData, with an enable_push button.
     */
    private void showEnablePushPrompt() {
        Profile selectedProfile = profileManager.getSelectProfile();

        if (selectedProfile.isFidoToken() && selectedProfile.isSandEnablePush()) {
            progressView.showNoPush();
            ((MainActivity) getActivity()).updateBottomNavigationIcon();
            return;
        }

        if (!isAdded()) {
            String message = "The fragment is not currently added to its activity.";
            logInfo(AppLogger.LogCategory.PUSH, message);
            return;
        }

        String process;
        int buttonText;
        if (selectedProfile.isSandEnablePush()) {
            process = getString(R.string.push_enabled_message, selectedProfile.getAccount(), selectedProfile.getShortSn());
            buttonText = R.string.confirm;
        } else {
            boolean hasFido = selectedProfile.hasFidoData();
            process = hasFido ? getString(R.string.enable_fido_push_message, selectedProfile.getAccount(), selectedProfile.getShortSn()) : getString(R.string.enable_push_message, selectedProfile.getAccount(), selectedProfile.getShortSn());
            buttonText = R.string.enable_push;
        }

        progressView.setMessage(process);
        // The click reads the selected profile again at click time rather than using
        // selectedProfile, and toggles: an enabled profile is deactivated, otherwise it is
        // registered.
        progressView.setEnabledPushButton(buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading starts and the button hides before the request; the request's complete
                // callback hides loading again. Without a network a dialog with no title is shown
                // and the button stays.
                if (hasNetwork()) {
                    progressView.showLoading(Boolean.TRUE);
                    progressView.hideEnablePushButton();
                    if (profileManager.getSelectProfile().isSandEnablePush()) {
                        cancelPushActivate();
                    } else {
                        registerUpload();
                    }
                } else {
                    commonUI.showAlertDialogNoTitle(R.string.no_network, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, Boolean.FALSE);

                }
            }
        });
    }

    /**
     * With no records, shows the no-push view and the enable prompt. Otherwise it sets hasRecord
     * and shows the record with the largest checkTime, whatever its receive time: of records
     * checked at 100 and 250, the one at 250 is shown.
     */
    private void showLastRecord(Boolean isList) {
        if (recordManager.getRecords().size() == 0) {
            if (!isAdded()) {
                String message = "The fragment is not currently added to its activity.";
                logInfo(AppLogger.LogCategory.PUSH_RECORD, message);
                return;
            }
            progressView.showNoPush();
            showEnablePushPrompt();
            return;
        }

        hasRecord = true;
        PushData record = recordManager.getRecords().stream()
                .max(Comparator.comparingLong(PushData::getCheckTime))
                .orElse(null);
        Date receiveDate = new Date(record.getReceiveTime());
        Date checkDate = new Date(record.getCheckTime());
        // SimpleDateFormat built from a pattern alone formats in the device's default time zone
        // and locale.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String receiveTime = sdf.format(receiveDate);
        String checkTime = sdf.format(checkDate);

        if (!isAdded()) {
            String message = "The fragment is not currently added to its activity.";
            logInfo(AppLogger.LogCategory.PUSH_RECORD, message);
            return;
        }

        progressView.showRecord(record, isList);
        recordText.setVisibility(View.VISIBLE);

        // Records with status timeout or not arrived show only the receive time. Every other
        // status shows receive and reply time on two lines.
        if (record.getStatus().equals("timeout") || record.getStatus().equals("not arrived")) {
            recordText.setText(getString(R.string.receive_time, receiveTime));
        } else {
            String arrivedTime = getString(R.string.receive_time, receiveTime);
            String replyTime = getString(R.string.reply_time, checkTime);
            recordText.setText(arrivedTime + "\n" + replyTime);
        }
    }

    /**
     * Without FIDO, a new BiometricControl with this fragment as holder is shown, but only if
     * fingerprints can be used; otherwise nothing happens. With FIDO, the call returns when UAF
     * verification is already running, and otherwise starts FIDO confirmation with the current
     * location.
     */
    final void startUserVerification() {
        if (!pushVerification.useFido()) {
            biometricControl = new BiometricControl(activity);
            biometricControl.setBiometricControlHolder(this);
            if (biometricControl.canUseFingerprint()) {
                biometricControl.setEnable(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String biometricTitle = pushManager.getPush().getTitle(activity);
                    String description = pushManager.getPush().getLocalize(activity, false);
                    try {
                        biometricControl.show(getActivity(), biometricTitle, description);
                    } catch(IllegalStateException exception) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (biometricControl != null) {
                                    biometricControl.show(getActivity(), biometricTitle, description);
                                }
                            }
                        }, 500);
                    }
                } else {
                    String title = pushManager.getPush().getTitle(activity);
                    String description = pushManager.getPush().getMessage();
                    // Before P the dialog's cancel action only re-enables the confirm and cancel
                    // buttons; it does not cancel the push.
                    biometricControl.show(title, description, false, new BiometricControl.AlertCancelEvent() {
                        @Override
                        public void onClicked() {
                            setButtonsEnabled(true);
                        }
                    });
                }
            }
        } else {
            if (pushVerification.isUafVerifying()) {
                return;
            }
            // FIDO confirmation takes the location from LocationUtils, not from the geofencing
            // bean.
            pushVerification.fidoConfirm(activity, profile, LocationUtils.location(activity)).log(null, getClass());
        }
    }

    /**
     * In fingerprint mode, stops a running scan before showing the profile-not-found dialog. The
     * dialog's button cancels the push only while the verification still holds one.
     */
    private void showCancelDialog() {
        String title = getResources().getString(R.string.profile_not_found_title);
        String message = getResources().getString(R.string.profile_not_found_message);

        if (!pushVerification.useFido() && settingManager.isEnableFingerPrint() && biometricControl != null) {
            biometricControl.stopFingerprint();
        }
        commonUI.showAlertDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pushVerification.hasPush()) {
                    pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", PushSIFragment.class);
                    dismissNotification();
                }
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * Stops the scan and drops the control, so no biometric result can confirm this push. The
     * dialog's button cancels the push.
     */
    private void showTimeWrongDialog() {
        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl = null;
        }
        commonUI.showAlertDialog(getString(R.string.time_wrong_title), getString(R.string.time_wrong_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
                dismissNotification();
            }
        }, false);
    }

    /**
     * The push is cancelled through fidoCancel before the error is shown. The dialog's action
     * uploads the logs.
     */
    private void showFidoFailure(FidoError e, String message) {
        String title = e.getErrorInfo().getTitle(activity, true);
        String messageText = e.getErrorInfo().getMessage(activity, message);
        fidoCancel();
        commonUI.showFidoError(title, messageText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogUploader(activity).upload();
            }
        }, null, null);
    }

    /**
     * Code 7, for example, gives "(7) " followed by the biometric_locked text, with the platform's
     * OK label filled in. Clicking hands control to RetryClickListener.
     */
    private void showLockedDialog(int code) {
        commonUI.showAlertDialog(
                String.format("(%s) %s", code, getActivity().getString(R.string.biometric_locked, getString(android.R.string.ok))),
                new RetryClickListener(this)
        );
    }

    @Override
    public void BiometricLock(int code, CharSequence message) {
        getActivity().runOnUiThread(() -> showLockedDialog(code));
    }

    @Override
    public void BiometricOnAuthenticationError(int code, CharSequence errString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationError] [%d] %s",
                        code, errString));
        // Codes -1 and 5 are only logged: no tip, no toast, no cancel.
        if (code == -1 || code == 5) {
            return;
        }
        progressView.setFingerTip(errString.toString());
        // Only on P and later does an error cancel the push; earlier versions only show the tip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Toast.makeText(getActivity(), errString, Toast.LENGTH_SHORT).show();
            pushVerification.cancel(geofencing.bean.getLocation()).log("Bio cancel", getClass());
            dismissNotification();
        }
    }

    @Override
    public void BiometricOnAuthenticationFailed(String message) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationFailed] %s", message));
        progressView.setFingerTip(message);
    }

    @Override
    public void BiometricOnAuthenticationHelp(int code, CharSequence helpString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2,
                String.format("[PushSIFragment.BiometricOnAuthenticationHelp] [%d] %s", code, helpString));
        progressView.setFingerTip(helpString.toString());
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Biometric success confirms with the LocationUtils location, while confirmPush uses the
        // geofencing bean.
        pushVerification.confirm(profile.getPushKey(), LocationUtils.location(activity)).log("confirm", getClass());
        dismissNotification();
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        pushVerification.confirm(profile.getPushKey(), LocationUtils.location(activity)).log("confirm", getClass());
        dismissNotification();

    }

    /**
     * Stores the callback, then returns without calling it if the activity is missing or
     * finishing. With geofences, the GPS permission request hands the result to
     * GeofenceRangeCheck, which decides whether the callback runs. Without geofences, the callback
     * runs at once. The geofences are read before the activity check, so pushVerification must be
     * set before this call.
     */
    public void checkLocation(PushSIFragment.LocationReadyCallback callback) {
        this.locationCallback = callback;

        MainActivity mainActivity = (MainActivity) getActivity();
        ArrayList<GeofencingGsonFormat.GeoFence> geoFences = pushVerification.getPush().getGeoFence();

        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }

        if (geoFences != null) {
            logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences != null");
            mainActivity.requestGpsPermission(new GeofenceRangeCheck(this, geoFences, mainActivity, callback));
        } else {
            logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences == null");
            callback.onLocationReady();
        }
    }

    /**
     * Called by the verification while it replies. It marks PushManager as replying, shows
     * loading, clears the tip and hides all three action buttons on the UI thread.
     */
    @Override
    public void disableView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pushManager.setReplying(true);
                progressView.showLoading(Boolean.TRUE);
                progressView.cleanFingerTip();
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                fingerprintStopButton.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * All logging through this method uses level 1; the helper classes use it too.
     */
    public void logInfo(AppLogger.LogCategory category, String message) {
        AppLogger.getInstance().log(category, 1, message);
    }

    @Override
    public void fidoCancel() {
        // Cancels with the geofencing bean's location and clears notifications. showFidoFailure
        // also relies on this.
        pushVerification.cancel(geofencing.bean.getLocation()).log("fido cancel", getClass());
        dismissNotification();
    }

    @Override
    public void fidoFailed(FidoError e, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFidoFailure(e, message);
            }
        });
    }

    /**
     * Called from show after the verification UI is drawn. The checks run in order, and each early
     * return skips the rest. A record that was already handled shows a dialog that resets the
     * verification. A push with the wrong time shows the time dialog. Unless UAF verification is
     * running, handlePushData records the push and selects its profile. Fingerprint mode adjusts
     * the buttons. User verification starts only when a profile was found and FIDO or the
     * fingerprint setting applies.
     */
    public void checkPendingPush() {
        LocationUtils.location(activity);
        if (pushVerification == null) {
            return;
        }
        PushData push = pushVerification.getPush();

        PushData record = recordManager.getRecord(push);
        // A stored record with any status other than timeout means this push was already answered.
        if (record != null && !record.getStatus().equals("timeout")) {
            commonUI.showAlertDialog(R.string.push_already_handled, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pushVerification != null) {
                        pushVerification.reset();
                    }
                    dialog.dismiss();
                }
            });
            return;
        }

        if (pushVerification.getPush().isTimeWrong()) {
            showTimeWrongDialog();
            return;
        }

        if (!pushVerification.isUafVerifying()) {
            handlePushData(push);
        }

        if (!pushVerification.useFido() && settingManager.isEnableFingerPrint()) {
            // The stop button is shown only below P and only if the push has not timed out.
            // Confirm and cancel are removed in fingerprint mode either way.
            if (!pushVerification.useFido() && !push.isTimeout()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    fingerprintStopButton.setVisibility(View.INVISIBLE);
                } else {
                    fingerprintStopButton.setVisibility(View.VISIBLE);
                }
            }
            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }

        // profile was set by handlePushData just above. When that call is skipped because UAF
        // verification is running, the earlier value is used.
        if (profile == null || (!pushVerification.useFido() && !settingManager.isEnableFingerPrint())) {
            return;
        }

        startUserVerification();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here and used by onCreateView and most other methods, so they depend on the
        // fragment having been attached.
        activity = getActivity();
    }

    @Override
    public void onClick(View view) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        // Drops a click less than 1000 ms after the last accepted one. With clicks at 5000 and
        // 5400 ms the second is ignored, and a click at 6200 ms is accepted. A zero or negative
        // gap is also accepted.
        if (0 < elapsedTime && elapsedTime < 1000) {
            return;
        }
        lastClickTime = currentTime;
        if (view.getId() == R.id.manual_push_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click Manually push notification.");

            if (CommonUtils.checkNetwork(activity)) {
                AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Manually get push.");
                requestManualPush();
            } else {
                showMessage(R.string.no_network);
            }
        } else if (view.getId() == R.id.inactive_view) {
            // nothing to do for this view
        } else if (view.getId() == R.id.confirm_button) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click confirm push notification.");

            if (!confirmButton.isEnabled()) {
                return;
            }
            confirmButton.setEnabled(false);

            // The profile is looked up by the push's serial number, not taken from the selected
            // profile. Branches are tried in order: missing profile, FIDO token (same result with
            // or without the fingerprint setting), protection 1 with state 1 for the fingerprint
            // dialog, protection 1 with state 2 for the verification code, and plain confirmation
            // otherwise.
            Profile selectedProfile = ProfileManager.getInstance().getProfile(pushVerification.getPush().getSn());
            if (selectedProfile == null) {
                showCancelDialog();
            } else if (selectedProfile.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()) {
                confirmPush(false);
            } else if (selectedProfile.isFidoToken()) {
                confirmPush(false);
            } else if (selectedProfile.getEnableVerifyProtection() == 1 && selectedProfile.getVerificationState() == 1) {
                startFingerprintAuth();
            } else if (selectedProfile.getEnableVerifyProtection() == 1 && selectedProfile.getVerificationState() == 2) {
                String passwordHint = getString(R.string.verification_code_hint);
                String enterPassword = getString(R.string.confirm);
                String cancel = getString(R.string.cancel);

                // onFailed with code 0 only re-enables the buttons. Other codes show the message,
                // and closing that dialog counts a retry. onSuccess compares the entered text with
                // the profile's verification code; a mismatch shows verification_failed and counts
                // a retry on dismiss.
                commonUI.checkProtection("", passwordHint, enterPassword, cancel, new CheckVerificationCallback() {
                    @Override
                    public void onFailed(int code, String message) {
                        setButtonsEnabled(true);
                        if (code != 0) {
                            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", message, code));
                            commonUI.showAlertDialog(message, (dialog, which) -> retryFromFailDialog(dialog, which)
                            );
                        }
                    }

                    @Override
                    public void onSuccess(String msg) {
                        if (selectedProfile != null && !selectedProfile.getVerificationCode().equals(msg)) {
                            setButtonsEnabled(true);
                            commonUI.showAlertDialog(
                                    getString(R.string.verification_failed),
                                    (dialog, which) -> retryFromSuccessDialog(dialog, which)
                            );
                        } else {
                            confirmPush(true);
                        }
                    }

                    private void retryFromFailDialog(DialogInterface dialog, int which) {
                        countRetry();
                    }

                    private void retryFromSuccessDialog(DialogInterface dialog, int which) {
                        countRetry();
                    }
                });

            } else {
                confirmPush(false);
            }

        } else if (view.getId() == R.id.cancel_button) {  // cancel
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click cancel push notification.");

            if (!cancelButton.isEnabled()) {
                return;
            }

            // Disabled before cancelling, so a repeated click stops at the isEnabled check above.
            cancelButton.setEnabled(false);
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            dismissNotification();
        } else if (view.getId() == R.id.fingerprint_stop_button) {
            // Unlike the cancel button, this path has no enabled check; it also stops the running
            // scan.
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            biometricControl.stopFingerprint();
            dismissNotification();
        }

    }

    /**
     * Initializes the manager singletons with the cached activity, and creates the Geofencing
     * whose bean supplies locations. If PushManager already has a pending verification, it shows a
     * 30-second verification UI, runs the location check, and starts the verification only
     * afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = getLayoutInflater().inflate(
                R.layout.fragment_push_si,
                container,
                false);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        bindViews(root);

        commonUI = new CommonUI(activity);

        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(activity);

        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(activity);

        geofencing = new Geofencing(activity);
        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(activity);

        pushManager = PushManager.getInstance(IDExpertApplication.appContext);
        pushVerification = pushManager.generatePushVerification();

        if (pushVerification != null) {
            pushVerification.setUpdater(this);
            showVerifyUi(30L);
            checkLocation(this::startVerification);
        }

        return root;
    }

    private void startVerification() {
        pushVerification.start(this);
    }

    @Override
    public void onDestroy() {
        // commonUI is cleared only when a dialog was open. The verification is stopped and dropped
        // so it no longer calls this fragment.
        super.onDestroy();
        if (commonUI != null && commonUI.getDialog() != null) {
            commonUI.getDialog().dismiss();
            commonUI.setDialog(null);
            commonUI = null;
        }
        if (pushVerification != null) {
            pushVerification.stop();
            pushVerification = null;
        }
    }

    @Override
    public void onPause() {
        // The scan is stopped only when the fingerprint setting is on and a control exists.
        super.onPause();
        if (settingManager.isEnableFingerPrint() && biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl.setEnable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same steps as refreshVisibility: manual controls show only when no push is pending and
        // the profile allows manual use. The idle view is the last record once any was seen,
        // otherwise the no-push view and enable prompt.
        Profile selectedProfile = profileManager.getSelectProfile();
        if (selectedProfile != null) {
            boolean inSuspension = pushVerification == null;
            boolean canUseManual = selectedProfile.canUseManual() && inSuspension;
            int canUseManualVisibility = toVisibility(canUseManual);
            manualPanel.setVisibility(canUseManualVisibility);
            hintText.setVisibility(View.GONE);
            manualPushButton.setVisibility(canUseManualVisibility);
            recordText.setVisibility(canUseManualVisibility);
            if (inSuspension) {
                if (hasRecord) {
                    showLastRecord(Boolean.FALSE);
                } else {
                    progressView.showNoPush();
                    showEnablePushPrompt();
                }
            }
        }

        refreshPushRecords();
    }

    @Override
    public void replyComplete() {
        progressView.showLoading(Boolean.FALSE);
    }

    /**
     * Only HTTP_ERROR produces a dialog; any other error shows nothing. Closing the dialog updates
     * the record and shows the timeout check while a verification exists, and otherwise redraws
     * the enable prompt.
     */
    @Override
    public void replyError(PushData pushData, PushVerifyError error) {
        DialogInterface.OnClickListener onClickListener = null;

        switch(error) {
            case HTTP_ERROR:
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pushVerification != null) {
                            recordManager.updateRecord(pushData).log(pushData.getPgId(), getClass());
                            progressView.showCheck("timeout");
                        } else {
                            showEnablePushPrompt();
                        }
                        dialog.dismiss();
                    }
                };
                break;
        }

        if (onClickListener != null) {
            commonUI.showAlertDialogNoTitle(error.getString(), onClickListener, Boolean.FALSE);
        }
    }

    @Override
    public void replyFailed(PushData pushData, int code, String message) {
        // Shows the message from the failure. Closing it stores the record and shows the cancel
        // check.
        commonUI.showAlertDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordManager.updateRecord(pushData).log(pushData.getPgId(), getClass());
                progressView.showCheck("cancel");
                dialog.dismiss();
            }
        });
    }

    @Override
    public void replySuccess(PushData pushData, JSONObject responseData) {
        // The record, the history and the reset happen only in done, once the progress view has
        // finished showing the status.
        progressView.setStatus(pushData.getStatus(), new PushProgressView.CheckHandler() {
            @Override
            public void done() {
                recordManager.updateRecord(pushData).log(pushData.getPgId(), getClass());
                recordManager.saveHistory(responseData);
                if (pushVerification != null) {
                    pushVerification.reset();
                }
            }
        });
    }

    /**
     * Returns the screen to the idle layout, clears PushManager, and stops and drops the
     * verification. If PushManager then returns a further push, a new verification is generated
     * and started after its location check. The biometric control is stopped last.
     */
    @Override
    public void reset() {
        ((MainActivity) getContext()).updateNavigation();
        progressView.reset();
        progressView.recordStatus(true);
        hintText.setVisibility(View.GONE);
        manualPushButton.setVisibility(View.VISIBLE);
        manualPanel.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        fingerprintStopButton.setVisibility(View.INVISIBLE);
        dismissNotification();

        pushManager.clean();
        // These calls assume a verification is still set when reset runs.
        pushVerification.setUafVerifying(false);
        pushVerification.stop();
        pushVerification = null;

        // The navigation icon and last record are refreshed only while the fragment is visible.
        if (isVisible()) {
            ((MainActivity) getActivity()).updateBottomNavigationIcon();
            showLastRecord(Boolean.TRUE);
        }

        if (pushManager.getLast(new PushManager.RefreshRecordHolder() {
            @Override
            public void refresh(PushData pushData) {
                recordManager.addRecord(pushData);
            }
        }) != null) {
            // A new verification is created only when getLast returns a push; its location check
            // runs before start.
            pushVerification = pushManager.generatePushVerification();
            pushVerification.setUpdater(this);
            checkLocation(this::restartVerification);
        }

        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl = null;
        }
    }

    private void restartVerification() {
        pushVerification.start(this);
    }

    /**
     * Called by the verification with its timeout: draws the UI with that countdown, then
     * processes the pending push.
     */
    @Override
    public void show(long timeout) {
        showVerifyUi(timeout);
        checkPendingPush();
    }

    @Override
    public void timeout(PushData push) {
        // Sets the shared state to TIMEOUT, so later geofence results are only logged. In this
        // class the state returns to NORMAL only through the timeout dialog, so when the fragment
        // is not visible and no dialog appears, the state stays TIMEOUT.
        synchronized (PushVerification.state) {
            PushVerification.state = PushVerification.STATE.TIMEOUT;
            recordManager.updateRecord(push).log(push.getPgId(), getClass());
            dismissNotification();
            pushVerification.reset();
            if (isVisible()) {
                commonUI.showAlertDialog(getResources().getString(R.string.push_timeout),
                        (DialogInterface dialog, int which) -> resetState(dialog, which));
            }

        }
    }

    /**
     * Treats a null pushVerification as idle. Manual controls show only when idle and the selected
     * profile allows manual use. The idle view is the last record once any was seen, otherwise the
     * no-push view and enable prompt. Records are refreshed in every case.
     */
    public void refreshVisibility() {
        Profile profile = profileManager.getSelectProfile();
        if (profile != null) {
            boolean inSuspension = pushVerification == null;
            boolean canUseManual = profile.canUseManual() && inSuspension;
            int canUseManualVisibility = toVisibility(canUseManual);
            manualPanel.setVisibility(canUseManualVisibility);
            hintText.setVisibility(View.GONE);
            manualPushButton.setVisibility(canUseManualVisibility);
            recordText.setVisibility(canUseManualVisibility);
            if (inSuspension) {
                if (hasRecord) {
                    showLastRecord(Boolean.FALSE);
                } else {
                    progressView.showNoPush();
                    showEnablePushPrompt();
                }
            }
        }
        refreshPushRecords();
    }

    @Override
    public void update(long timeout) {
        // Passes the remaining time reported by the verification to the progress view.
        progressView.setProgress(timeout);
    }
}
