/*
 * Holds one account's settings as plain fields with getters and setters, filled either through the
 * setters or by Gson when ProfileManager reads its stored list. Two members carry logic:
 * setSelected writes this profile's sn under ProfileManager.SELECTED_PROFILE, and getShortSn
 * derives a display id from sn when no short one is stored.
 */
package com.miterio.idexpert_h.model.data;

import android.content.SharedPreferences;

import app.logging.ProfileEvent;

import com.miterio.idexpert_h.model.manager.ProfileManager;

/**
 * One registered account on a server. ProfileManager keeps the list in preferences as JSON (Gson
 * field names), so renaming a field orphans what is already stored.
 */
public class Profile {

    private String sn;
    private String shortSn;
    private String account;
    private String url;
    private String pgUrl;
    private String pushKey;
    /**
     * 0 = none, 1 = fingerprint, 2 = verification code. Read together with
     * enableVerifyProtection (1 = on).
     */
    private int verificationState;
    private int enableVerifyProtection;
    private String verificationCode;
    private boolean enablePush;
    /**
     * True once the push id is registered with the server (register_push_id).
     */
    private boolean sandEnablePush;
    private boolean fidoToken;
    private String fidoName;
    /**
     * Has no setter, so its value comes only from the stored JSON.
     */
    private boolean fidoAllowWeakType;
    /**
     * Read only through hasFidoData, which treats null and the empty string alike as no data; no
     * setter exists, so only the stored JSON fills it.
     */
    private String fidoData;
    private boolean canUseManual;

    /**
     * Gson uses this no-argument constructor when it rebuilds profiles, so every field starts at
     * its Java default (null, 0 or false) unless the stored JSON names it.
     */
    public Profile() {
    }

    /**
     * Remembers this profile's sn as the selected one. ProfileManager.getSelectProfile reads it.
     */
    public ProfileEvent setSelected(SharedPreferences preferences) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getSelectProfile already sees this sn; a null sn removes the key, and
        // getSelectProfile then falls back to the first profile.
        preferences.edit().putString(ProfileManager.SELECTED_PROFILE, sn).apply();
        return ProfileEvent.SELECT_PROFILE;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * The stored short sn, or the last four characters of sn when none is stored.
     */
    public String getShortSn() {
        // An empty stored value counts as none, so it never hides the derived one.
        if (shortSn != null && !shortSn.isEmpty()) {
            return shortSn;
        }
        if (sn == null) {
            return null;
        }
        // Example: sn "AB12345678" gives "5678"; an sn of four characters or fewer, such as "789",
        // is returned whole.
        return sn.length() > 4 ? sn.substring(sn.length() - 4) : sn;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public int getVerificationState() {
        return verificationState;
    }

    public void setVerificationState(int verificationState) {
        this.verificationState = verificationState;
    }

    public int getEnableVerifyProtection() {
        return enableVerifyProtection;
    }

    public void setEnableVerifyProtection(int enableVerifyProtection) {
        this.enableVerifyProtection = enableVerifyProtection;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public boolean isEnablePush() {
        return enablePush;
    }

    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    public boolean isSandEnablePush() {
        return sandEnablePush;
    }

    public void setSandEnablePush(boolean sandEnablePush) {
        this.sandEnablePush = sandEnablePush;
    }

    public boolean isFidoToken() {
        return fidoToken;
    }

    public void setFidoToken(boolean fidoToken) {
        this.fidoToken = fidoToken;
    }

    public String getFidoName() {
        return fidoName;
    }

    public void setFidoName(String fidoName) {
        this.fidoName = fidoName;
    }

    public boolean isFidoAllowWeakType() {
        return fidoAllowWeakType;
    }

    public boolean hasFidoData() {
        return fidoData != null && !fidoData.isEmpty();
    }

    public boolean canUseManual() {
        return canUseManual;
    }

    public void setCanUseManual(boolean canUseManual) {
        this.canUseManual = canUseManual;
    }
}
