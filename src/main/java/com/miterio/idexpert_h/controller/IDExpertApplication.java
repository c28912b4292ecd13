/*
 * Runs process-wide setup when the app starts. It keeps the application context in a static field,
 * seeds default preferences once, makes sure a push identifier exists and starts push handling. It
 * then loads or creates the profile key, logs device details and finally starts crash reporting.
 * The static profile key is shared through getProfileKey and setProfileKey, and initProfileKey
 * fills it during onCreate.
 */
package com.miterio.idexpert_h.controller;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import util.DeviceUtils;

import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.manager.SettingManager;

import java.util.UUID;

import app.logging.AppLogger;

import crash.CrashReporter;

public class IDExpertApplication extends Application {

    /**
     * Set at the start of onCreate and null before that, which is why preferences() takes a
     * fallback context.
     */
    public static Context appContext;

    /**
     * The application's default preferences, or those of the given context before the application
     * has started.
     */
    public static SharedPreferences preferences(Context beforeStart) {
        return PreferenceManager.getDefaultSharedPreferences(appContext != null ? appContext : beforeStart);
    }
    private static String profileKey;
    private final String profileKeyName = "ProfileKey";


    /**
     * 初始化 profile key
     * 沒有設定 PIN 且尚無 key 時, 產生新的 UUID 並存起來
     */
    private synchronized void initProfileKey() {
        // Initialised before hasPIN is queried below.
        SettingManager.getInstance().initPreferences(this);

        SharedPreferences shard = PreferenceManager.getDefaultSharedPreferences(this);
        String  profile_key = shard.getString(profileKeyName, null);
        // There are three cases. A stored key fills an empty static key. With no stored key and no
        // PIN, a new UUID is created and stored. A stored key while the static key is already set,
        // or a PIN with no stored key, leaves the static key unchanged.
        if (profile_key != null && getProfileKey() == null) {
            setProfileKey(profile_key);
        } else if(!SettingManager.getInstance().hasPIN() &&
                (profile_key == null)) {
            profile_key = UUID.randomUUID().toString();
            setProfileKey(profile_key);
            SharedPreferences.Editor editor = shard.edit();
            editor.putString(profileKeyName, profile_key);
            editor.apply();
        }
    }

    /**
     * 取得現在的key
     */
    public static String getProfileKey() {
        return profileKey;
    }

    /**
     * 設定Key
     */
    public static void setProfileKey(String key){
        profileKey = key;
    }

    private void initCrashReporting() {
        try {
            CrashReporter.init(this.getApplicationContext());
        } catch (Exception e) {
            // A failure here is only logged, so app start-up carries on without crash reporting.
            AppLogger.getInstance().log(AppLogger.LogCategory.APPLICATION,
                    3, e.toString());
        }
    }

    /**
     * 第一次執行時刪除舊的 pushRecords
     */
    public void removeLegacyPushRecords(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to false, so the pushRecords entry is removed on the first run only,
        // and the stored flag stops later runs from repeating it.
        if (prefs.getBoolean("removePushRecords", false) == false) {
            prefs.edit().remove("pushRecords").apply();
            prefs.edit().putBoolean("removePushRecords", true).apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that preferences() and the later helpers get the
        // application context.
        appContext = this.getApplicationContext();
        // Loaded at start-up, before the push, profile and logging setup below run.
        System.loadLibrary( "sqlcipher" );
        final String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
        final String AUTO_GET_PUSH = "AUTO_GET_PUSH";
        final String PREF_PUSH_ID = "PREF_PUSH_ID";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        removeLegacyPushRecords(appContext);

        // A default is written only when the key is absent, so a choice saved later is kept:
        // tablets get true, phones false.
        if (!prefs.contains(SCREEN_ORIENTATION)) {
            if (DeviceUtils.isTablet(appContext)) {
                prefs.edit().putBoolean(SCREEN_ORIENTATION, true).apply();
            } else {
                prefs.edit().putBoolean(SCREEN_ORIENTATION, false).apply();
            }
        }

        if (!prefs.contains(AUTO_GET_PUSH)) {
            prefs.edit().putBoolean(AUTO_GET_PUSH, true).apply();
        }

        // The push id is created once; later starts reuse the stored value.
        String uid = prefs.getString(PREF_PUSH_ID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_PUSH_ID, uid).apply();
        }

        // May be null if no device id was ever stored; it is passed to the device-info log as is.
        String teamID = prefs.getString("PREF_DEVICE_ID", null);
        PushManager.getInstance(this).init(this);

        initProfileKey();
        AppLogger.getInstance().logDeviceInfo(teamID, this);

        // Runs last, and any exception it throws is caught inside initCrashReporting.
        initCrashReporting();
    }
}
