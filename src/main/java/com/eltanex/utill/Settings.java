/*
 * Static accessors over one private SharedPreferences file for the last login, the serialized
 * current user, a first-launch flag and per-task launch and vote markers. Each call reaches the
 * file through the application instance, and each write uses commit, which blocks until the value
 * is written.
 */
package com.eltanex.utill;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltanex.app.LPApplication;
import com.eltanex.data.user.User;

/**
 * Persistence Settings for user. Read and write values.
 *
 */
public class Settings {
    private static final String LPSETTINGS= "lpsettings";
    private static final String PREF_FIRST_LAUNCH= "firstlaunch-2.4";
    private static final String PREF_USER = "pref_user";
    private static final String PREF_LAST_USER_LOGIN = "last_user_login";
    private static final String PREF_LAST_USER_PASSWORD = "last_user_login_2";
    private static final String PREF_APP_LAUNCHED = "app_launched_";
    private static final String PREF_APP_VOTED = "app_voted_";
    /**
     * Application settings preferences
     * @param c current context
     * @return shared preferences of selected type
     */
    private static final SharedPreferences getPreference(Context c) {
        return c.getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE);
    }

    public static String getLastUserLogin(){
        // Returns "" when no login was saved.
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_LOGIN, "");
    }

    public static void setLastUserLogin(String login){
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN, login).commit();
    }

    public static String getLastUserPassword(){
        return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_PASSWORD, "");
    }

    public static void setLastUserPassword(String password){
        getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_PASSWORD, password).commit();
    }

    /**
     * Get user info by prefs
     */
    public static final synchronized User getUser() {
        // A missing entry gives null; if the Base64Util string fails to deserialize or cast, the
        // stored value is removed and null is returned.
        String strUser = getPreference(LPApplication.getInstance()).getString(PREF_USER, null);
        User user = null;
        try {
            user = (User) (strUser != null ? Base64Util.stringToObject(strUser) : null);
        } catch (Exception e) {
            // putString with null acts as removing the key in SharedPreferences.
            putUser(null);
        }
        return user;
    }

    /**
     * Put user into prefs
     */
    public static final synchronized void putUser(User user) {
        getPreference(LPApplication.getInstance()).edit()
                .putString(PREF_USER, (user != null) ? Base64Util.objectToString(user) : null).commit();
    }


    /**
     * Is first application running
     *
     * @return is first running
     */
    public static final synchronized Boolean isFirstLaunch() {
        // Stays true until discardFirstLaunch writes false.
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_FIRST_LAUNCH, true);
    }

    /**
     * Discard first launch
     */
    public static final synchronized void discardFirstLaunch() {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
    }

    public static boolean getAppIsLaunched(long taskID){
        // The key is the prefix plus the task id, e.g. "app_launched_42"; any non-empty value
        // counts as set, setAppIsLaunched writes "1", and nothing here clears it.
        return !getPreference(LPApplication.getInstance()).getString(PREF_APP_LAUNCHED + taskID, "").isEmpty();
    }

    public static void setAppIsLaunched(long taskID){
        getPreference(LPApplication.getInstance()).edit().putString(PREF_APP_LAUNCHED + taskID, "1").commit();
    }

    public static boolean getAppVoteIsLaunched(long taskID){
        // Uses the same scheme as the launch marker under the "app_voted_" prefix.
        return !getPreference(LPApplication.getInstance()).getString(PREF_APP_VOTED + taskID, "").isEmpty();
    }

    public static void setAppVoteIsLaunched(long taskID){
        getPreference(LPApplication.getInstance()).edit().putString(PREF_APP_VOTED + taskID, "1").commit();
    }
}
