package com.miterio.idexpert_h.model.manager;

import android.content.Context;
import android.content.SharedPreferences;


import app.logging.AppLogger;

import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.data.Constants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App lock settings kept in the default preferences: the PIN (stored only as its SHA-256 hash),
 * the fingerprint switch and the in-app flag. Whether the user passed the lock is held in memory
 * only, so it ends with the process.
 */
public class SettingManager {

    public static final String PIN_HASH = "PIN_HASH";
    public static final String ENABLE_FINGERPRINT = "ENABLE_FINGERPRINT";

    private static SettingManager instance = null;

    private Context context;
    private volatile boolean verified = false;

    private SettingManager() {
    }

    public static synchronized SettingManager getInstance() {
        if (instance == null) {
            instance = new SettingManager();
        }
        return instance;
    }

    public void initPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return IDExpertApplication.preferences(context);
    }

    public boolean hasPIN() {
        String hash = preferences().getString(PIN_HASH, null);
        return hash != null && !hash.isEmpty();
    }

    /**
     * Compares the SHA-256 of the typed PIN with the stored hash; passing marks the app verified.
     */
    public boolean verifyPIN(String pin) {
        String hash = preferences().getString(PIN_HASH, null);
        if (hash == null || pin == null) {
            return false;
        }
        boolean match = hash.equalsIgnoreCase(sha256Hex(pin));
        if (match) {
            setVerified(true);
        }
        return match;
    }

    public boolean isEnableFingerPrint() {
        return preferences().getBoolean(ENABLE_FINGERPRINT, false);
    }

    /**
     * The fingerprint is the app lock itself: the system prompt that guards each answer has done
     * the check, so the app counts as verified.
     */
    public void verifyFingerPrint() throws UnsupportedEncodingException {
        setVerified(true);
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 1, "Fingerprint lock: app verified.");
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * True while MainActivity is resumed (it writes Constants.IN_APP).
     */
    public boolean isInApp() {
        return preferences().getBoolean(Constants.IN_APP, false);
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are guaranteed on every Android device.
            throw new IllegalStateException(e);
        }
    }
}
