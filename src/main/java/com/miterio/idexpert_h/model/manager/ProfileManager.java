package com.miterio.idexpert_h.model.manager;

import android.content.Context;
import android.content.SharedPreferences;


import app.logging.AppLogger;
import app.logging.ProfileEvent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.miterio.idexpert_h.controller.IDExpertApplication;
import com.miterio.idexpert_h.model.data.Profile;

import java.util.ArrayList;

/**
 * Keeps the profiles in the default preferences as one JSON array, and the selected profile's sn
 * beside it. Every call reads the preferences again, so nothing is cached between calls.
 */
public class ProfileManager {

    private static final String PROFILE_LIST = "PROFILE_LIST";
    public static final String SELECTED_PROFILE = "SELECTED_PROFILE";

    private static ProfileManager instance = null;

    private Context context;
    private final Gson gson = new Gson();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void setPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The application's preferences; the context given to setPreferences is used only before the
     * application has started.
     */
    private SharedPreferences preferences() {
        return IDExpertApplication.preferences(context);
    }

    public ArrayList<Profile> getProfileList() {
        String json = preferences().getString(PROFILE_LIST, null);
        if (json == null) {
            return new ArrayList<Profile>();
        }
        try {
            ArrayList<Profile> list = gson.fromJson(json, new TypeToken<ArrayList<Profile>>() {}.getType());
            return list == null ? new ArrayList<Profile>() : list;
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PROFILE_LIST, e);
            return new ArrayList<Profile>();
        }
    }

    public int getProfileListSize() {
        return getProfileList().size();
    }

    public Profile getProfile(String sn) {
        if (sn == null) {
            return null;
        }
        for (Profile profile : getProfileList()) {
            if (sn.equals(profile.getSn())) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The profile whose sn was selected last; when none was selected (or it is gone) the first
     * profile, and null when there is no profile at all.
     */
    public Profile getSelectProfile() {
        ArrayList<Profile> list = getProfileList();
        if (list.isEmpty()) {
            return null;
        }
        String sn = preferences().getString(SELECTED_PROFILE, null);
        if (sn != null) {
            for (Profile profile : list) {
                if (sn.equals(profile.getSn())) {
                    return profile;
                }
            }
        }
        return list.get(0);
    }

    /**
     * Replaces the profile with the same sn, or appends the profile when its sn is new.
     */
    public synchronized ProfileEvent updateProfile(Profile profile) {
        ArrayList<Profile> list = getProfileList();
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSn() != null && list.get(i).getSn().equals(profile.getSn())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            list.set(index, profile);
        } else {
            list.add(profile);
        }
        preferences().edit().putString(PROFILE_LIST, gson.toJson(list)).apply();
        return ProfileEvent.UPDATE_PROFILE;
    }
}
