package com.miterio.idexpert_h.model.util.push;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.logging.AppLogger;
import app.logging.PushEvent;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.fido.FidoAuthenticator;
import com.miterio.idexpert_h.model.fido.FidoError;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.util.CommonUtils;
import com.miterio.idexpert_h.model.util.SendDataTask;

import crypto.SignatureHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One pending push being answered: counts its time down through the holder and sends the answer
 * (confirm with the signed challenge or a FIDO response, or cancel) to the push's gateway. Every
 * holder call runs on the main looper.
 */
public class PushVerification {

    public enum STATE {
        NORMAL,
        TIMEOUT
    }

    /**
     * TIMEOUT while a timed-out push is being closed; the geofence callbacks act only in NORMAL.
     * Holders set it.
     */
    public static volatile STATE state = STATE.NORMAL;

    public interface PushVerificationHolder {
        void show(long timeout);

        void update(long timeout);

        void timeout(PushData push);

        void replySuccess(PushData push, JSONObject response);

        void replyError(PushData push, PushVerifyError error);

        void replyFailed(PushData push, int code, String message);

        void replyComplete();

        void reset();

        void disableView();

        void fidoCancel();

        void fidoFailed(FidoError error, String message);
    }

    private static final int REPLY_TIMEOUT = 10000;
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;
    private final PushData push;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private PushVerificationHolder holder;
    /** SystemClock.elapsedRealtime at which the push's time is up. */
    private long deadline;
    private boolean hasLocation = false;
    private double latitude;
    private double longitude;
    private String markName;
    private volatile boolean uafVerifying = false;

    public PushVerification(Context context, PushData push) {
        this.context = context;
        this.push = push;
    }

    public void setUpdater(PushVerificationHolder holder) {
        this.holder = holder;
    }

    /**
     * Starts the countdown over what is left of the push's time: show(seconds left), then
     * update(seconds left) each second, then timeout(push) with the status "timeout".
     */
    public void start(PushVerificationHolder holder) {
        this.holder = holder;
        handler.removeCallbacks(tick);
        long left = push.getReceiveTime() + push.getTimeout() * 1000L - System.currentTimeMillis();
        deadline = SystemClock.elapsedRealtime() + Math.max(left, 0);
        // Posted first, so a holder that stops or resets inside show() also ends the countdown.
        handler.postDelayed(tick, 1000);
        holder.show(seconds(left));
    }

    private void tick() {
        long left = deadline - SystemClock.elapsedRealtime();
        if (left > 0) {
            handler.postDelayed(tick, 1000);
            holder.update(seconds(left));
        } else {
            push.setStatus(Constants.STATUS_TIMEOUT);
            holder.timeout(push);
        }
    }

    private static long seconds(long millis) {
        return millis <= 0 ? 0 : (millis + 999) / 1000;
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    /**
     * Ends this verification: the countdown stops and the holder resets.
     */
    public void reset() {
        stop();
        holder.reset();
    }

    public PushData getPush() {
        return push;
    }

    public boolean hasPush() {
        return push != null;
    }

    /**
     * The push carries a UAF request and its profile is a FIDO token.
     */
    public boolean useFido() {
        String uafRequest = push.getUafRequest();
        if (uafRequest == null || uafRequest.isEmpty()) {
            return false;
        }
        Profile profile = ProfileManager.getInstance().getProfile(push.getSn());
        return profile != null && profile.isFidoToken();
    }

    public String getTitle(Context context) {
        return push.getTitle(context);
    }

    public String getLocalize(Context context) {
        return push.getLocalize(context, true);
    }

    /**
     * Where the phone was when the geofence was checked (or the geofence error code in both);
     * sent instead of the location given to confirm or cancel.
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        hasLocation = true;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    /**
     * Without a push key or a challenge nothing can be signed: the empty signature is sent and the
     * gateway refuses it.
     */
    public PushEvent confirm(String pushKey, Location location) {
        String signature = "";
        if (pushKey != null && !pushKey.isEmpty() && push.getChallenge() != null) {
            signature = SignatureHelper.sign(pushKey, push.getChallenge());
        }
        return reply(Constants.STATUS_CONFIRM, "&signature=" + CommonUtils.urlEncode(signature), location);
    }

    public PushEvent cancel(Location location) {
        return reply(Constants.STATUS_CANCEL, "", location);
    }

    /**
     * Confirms through the FIDO authenticator with the push's UAF request. The user cancelling
     * gives holder.fidoCancel(), any other failure holder.fidoFailed().
     */
    public PushEvent fidoConfirm(Activity activity, Profile profile, Location location) {
        setUafVerifying(true);
        try {
            String uafRequest = new String(Base64.decode(push.getUafRequest(), BASE64URL), StandardCharsets.UTF_8);
            FidoAuthenticator authenticator = new FidoAuthenticator(activity, profile, profile.isFidoAllowWeakType());
            authenticator.authenticate(profile, uafRequest, new FidoAuthenticator.AuthenticateCallback() {
                @Override
                public void onSuccess(String uafResponse) {
                    setUafVerifying(false);
                    String encoded = Base64.encodeToString(uafResponse.getBytes(StandardCharsets.UTF_8), BASE64URL);
                    runOnMain(() -> reply(Constants.STATUS_CONFIRM, "&uafResponse=" + CommonUtils.urlEncode(encoded), location)
                            .log("fido", PushVerification.class));
                }

                @Override
                public void onFailed(int errorCode, String message) {
                    setUafVerifying(false);
                    fidoFailed(errorCode, message);
                }
            });
        } catch (CGException e) {
            setUafVerifying(false);
            AppLogger.getInstance().logException(AppLogger.LogCategory.FIDO, e);
            fidoFailed(e.getErrorCode(), e.getMessage());
        } catch (IllegalArgumentException e) {
            // the push's uafRequest is not base64url
            setUafVerifying(false);
            fidoFailed(ErrorCode.INVALID_PARAMETER.id, e.getMessage());
        }
        return PushEvent.CONFIRM_WITH_FIDO;
    }

    private void fidoFailed(int errorCode, String message) {
        runOnMain(() -> {
            if (errorCode == ErrorCode.USER_CANCELLED.id) {
                holder.fidoCancel();
            } else {
                holder.fidoFailed(new FidoError(errorCode), message);
            }
        });
    }

    public boolean isUafVerifying() {
        return uafVerifying;
    }

    public void setUafVerifying(boolean uafVerifying) {
        this.uafVerifying = uafVerifying;
    }

    /**
     * Sends the answer; the countdown pauses while the gateway decides. Success sets the status
     * and check time; a refusal by the gateway makes the push "cancel"; no answer leaves the
     * status as it is. After a refusal or no answer a started countdown runs on to the push's
     * deadline, unless the holder resets.
     */
    private PushEvent reply(String status, String proof, Location location) {
        stop();
        PushManager pushManager = PushManager.getInstance(context);
        pushManager.setReplying(true);
        holder.disableView();

        StringBuilder body = new StringBuilder("operation=reply_push")
                .append("&pgId=").append(CommonUtils.urlEncode(push.getPgId()))
                .append("&sn=").append(CommonUtils.urlEncode(push.getSn()))
                .append("&status=").append(status)
                .append(proof);
        if (hasLocation) {
            body.append("&latitude=").append(latitude).append("&longitude=").append(longitude);
        } else if (location != null) {
            body.append("&latitude=").append(location.getLatitude()).append("&longitude=").append(location.getLongitude());
        }
        if (markName != null) {
            body.append("&markName=").append(CommonUtils.urlEncode(markName));
        }

        SendDataTask task = new SendDataTask(push.getUrl(), body.toString());
        task.setResponseCodeName(Constants.PUSH_RETURN_CODE);
        task.setResponseMessageName(Constants.PUSH_MSG);
        task.postWithHolder(REPLY_TIMEOUT, () -> {
            pushManager.setReplying(false);
            holder.replyComplete();
        }, response -> {
            push.setStatus(status);
            push.setCheckTime(System.currentTimeMillis());
            holder.replySuccess(push, response);
        }, (code, message) -> {
            if (deadline > 0) {
                handler.post(tick);
            }
            if (code == SendDataTask.CONNECTION_FAILED) {
                holder.replyError(push, PushVerifyError.HTTP_ERROR);
            } else {
                push.setStatus(Constants.STATUS_CANCEL);
                push.setCheckTime(System.currentTimeMillis());
                holder.replyFailed(push, code, message);
            }
        });
        return PushEvent.REPLY_TO_SERVER;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
