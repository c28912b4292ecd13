package com.miterio.idexpert_h.model.util;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;

/**
 * Registers and withdraws this phone's push id for a profile on the profile's server. The tasks
 * are returned unsent; the server answers with returnCode and msg.
 */
public class UmengHelper {

    private static UmengHelper instance;
    private Context context;

    private UmengHelper() {
    }

    public static synchronized UmengHelper getInstance() {
        if (instance == null) {
            instance = new UmengHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public SendDataTask offlineRegisterUploadPushId(Profile profile) {
        String body = "operation=register_push_id&sn=" + CommonUtils.urlEncode(profile.getSn())
                + "&pushId=" + CommonUtils.urlEncode(getPushId())
                + "&mobileType=" + Constants.mobileType;
        return new SendDataTask(profile.getUrl(), body);
    }

    public SendDataTask offlineCancelPushActivate(Profile profile) {
        String body = "operation=cancel_push_activate&sn=" + CommonUtils.urlEncode(profile.getSn())
                + "&pushId=" + CommonUtils.urlEncode(getPushId());
        return new SendDataTask(profile.getUrl(), body);
    }

    /**
     * The id IDExpertApplication generates once and keeps in the default preferences.
     */
    private String getPushId() {
        Context ctx = IDExpertApplication.appContext != null ? IDExpertApplication.appContext : context;
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(Constants.PREF_PUSH_ID, "");
    }
}
