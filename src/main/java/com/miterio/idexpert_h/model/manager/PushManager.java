package com.miterio.idexpert_h.model.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.logging.PushEvent;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.MainActivity;
import com.miterio.idexpert_h.controller.PushSIActivity;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.util.CommonUtils;
import com.miterio.idexpert_h.model.util.SendDataTask;
import com.miterio.idexpert_h.model.util.push.PushVerification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the pushes this phone has caught and decides where a caught push is shown. A push waits
 * in the queue until a screen takes it with generatePushVerification; it stays the current push
 * until clean(). Answered pushes that could not be recorded yet (app locked) wait in updatePush's
 * list until refresh or getLast hands them to a RefreshRecordHolder.
 */
public class PushManager {

    public interface RefreshRecordHolder {
        void refresh(PushData record);
    }

    private static final int NOTIFICATION_ID = 1;
    private static final int REQUEST_TIMEOUT = 10000;

    private static PushManager instance;

    private Context context;
    private final LinkedList<PushData> pushes = new LinkedList<>();
    private final ArrayList<PushData> undelivered = new ArrayList<>();
    private PushData push;
    private volatile boolean replying = false;

    private PushManager(Context context) {
        this.context = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Takes the application context and creates the notification channel that catchPush posts on.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID,
                    context.getString(R.string.corepush_channel_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Queues the push and shows it: nowhere while another push is being answered (it waits in
     * the queue), on the push tab when MainActivity is showing and no first-generation link is
     * pending, else on PushSIActivity (whose answer makes the link's redirect) when MainActivity is
     * showing or the app may draw over others, else through a notification that opens PushSIActivity.
     */
    public void catchPush(PushData pushData) {
        if (pushData == null) {
            PushEvent.WARN_PUSH_MANAGER_CATCH_PUSH.log(null, getClass());
            return;
        }
        PushEvent.PUSH_MANAGER_CATCH_PUSH.log(pushData.getPgId(), getClass());
        synchronized (this) {
            if (push != null && samePush(push, pushData)) {
                // Delivered again while it is on screen.
                return;
            }
            remove(pushes, pushData);
            pushes.add(pushData);
        }

        if (replying) {
            PushEvent.NO_DISPLAY_ON_FRAGMENT.log(pushData.getPgId(), getClass());
            return;
        }

        SettingManager settingManager = SettingManager.getInstance();
        settingManager.initPreferences(context);
        boolean inApp = settingManager.isInApp();
        if (inApp && MainActivity.pushFirstGeneration == null) {
            context.sendBroadcast(new Intent(Constants.BROADCAST_PUSH).setPackage(context.getPackageName()));
            PushEvent.DISPLAY_ON_VIEW_BY_BROADCAST.log(pushData.getPgId(), getClass());
        } else if (inApp || Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(context, PushSIActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            PushEvent.DISPLAY_ON_ACTIVITY.log(pushData.getPgId(), getClass());
        } else {
            PushEvent.NO_DISPLAY_ON_VIEW.log(pushData.getPgId(), getClass());
            showNotification(pushData);
            PushEvent.DISPLAY_NOTIFICATION.log(pushData.getPgId(), getClass());
        }
    }

    private void showNotification(PushData pushData) {
        Intent intent = new Intent(context, PushSIActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = pushData.getTitle(context);
        String text = pushData.getLocalize(context, false);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * A verification for the current push, or for the latest queued one, which becomes current.
     * Null when there is none.
     */
    public synchronized PushVerification generatePushVerification() {
        if (push == null) {
            push = pushes.pollLast();
        }
        if (push == null) {
            return null;
        }
        return new PushVerification(context, push);
    }

    public synchronized PushData getPush() {
        return push;
    }

    /**
     * Hands over what is to be recorded (see refresh) and returns the latest queued push, which
     * generatePushVerification takes next, or null.
     */
    public synchronized PushData getLast(RefreshRecordHolder holder) {
        refresh(holder);
        return pushes.peekLast();
    }

    /**
     * Hands the holder every answered push kept by updatePush and every queued push whose time
     * has passed (as "timeout"), and forgets them.
     */
    public synchronized void refresh(RefreshRecordHolder holder) {
        for (PushData record : undelivered) {
            holder.refresh(record);
        }
        undelivered.clear();
        Iterator<PushData> iterator = pushes.iterator();
        while (iterator.hasNext()) {
            PushData queued = iterator.next();
            if (queued.isTimeout()) {
                queued.setStatus(Constants.STATUS_TIMEOUT);
                holder.refresh(queued);
                iterator.remove();
            }
        }
    }

    /**
     * Forgets the current push; the next generatePushVerification takes a queued one.
     */
    public synchronized void clean() {
        push = null;
    }

    public synchronized void removePush(PushData pushData) {
        remove(pushes, pushData);
        remove(undelivered, pushData);
    }

    /**
     * Keeps an answered push until its record can be written (refresh).
     */
    public synchronized void updatePush(PushData pushData) {
        remove(pushes, pushData);
        remove(undelivered, pushData);
        undelivered.add(pushData);
    }

    public void setReplying(boolean replying) {
        this.replying = replying;
    }

    /**
     * Asks the gateway of the last record for the requests of these profiles that timed out
     * since that record arrived.
     */
    public void downloadTimeoutHistory(PushData lastRecord, ArrayList<Profile> profiles, SendDataTask.SuccessHolder successHolder) {
        if (lastRecord == null || lastRecord.getUrl() == null || profiles == null || profiles.isEmpty()) {
            return;
        }
        StringBuilder sns = new StringBuilder();
        for (Profile profile : profiles) {
            if (sns.length() > 0) {
                sns.append(',');
            }
            sns.append(profile.getSn());
        }
        String body = "operation=get_timeout_history&sn=" + CommonUtils.urlEncode(sns.toString())
                + "&since=" + lastRecord.getReceiveTime();
        SendDataTask task = new SendDataTask(lastRecord.getUrl(), body);
        task.postWithHolder(REQUEST_TIMEOUT, null, successHolder, null);
    }

    private static boolean samePush(PushData a, PushData b) {
        return a == b || (a.getPgId() != null && a.getPgId().equals(b.getPgId()));
    }

    private static void remove(List<PushData> list, PushData pushData) {
        Iterator<PushData> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (samePush(iterator.next(), pushData)) {
                iterator.remove();
            }
        }
    }
}
