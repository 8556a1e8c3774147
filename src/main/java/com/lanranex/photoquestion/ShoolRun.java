package com.lanranex.photoquestion;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;

/**
 * The application. The signed-in account is kept in the default SharedPreferences by the sign-in
 * step: USER_UID and USER_LOGIN_TYPE ("FB" or "G+"), and the keys below.
 */
public class ShoolRun extends Application {
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_AVATAR = "USER_AVATAR";
    public static final String USER_URL_PROFILE = "USER_URL_PROFILE";

    private static ShoolRun instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static String getUserUID() {
        return getPrefs().getString("USER_UID", "");
    }

    public static String getUserName() {
        return getPrefs().getString(USER_NAME, "");
    }

    public static String getAvatarUrl() {
        return getPrefs().getString(USER_AVATAR, "");
    }

    /**
     * The user's profile link on the social network used to sign in.
     */
    public static String getUIDSocial() {
        return getPrefs().getString(USER_URL_PROFILE, "");
    }
}
