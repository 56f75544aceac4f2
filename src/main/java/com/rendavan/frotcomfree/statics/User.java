/*
 * Holds the login state and stored credentials in one shared instance. initSingleton loads the
 * username and password from default shared preferences but leaves loggedIn false, so a login
 * counts only after setNewLogin. Each credential change in this class goes through
 * saveCredentials. Login, logout and email-validation changes are announced as local broadcasts.
 * initSingleton must run before getInstance.
 */
package com.rendavan.frotcomfree.statics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rendavan.frotcomfree.util.MyBroadcastHelper;

public class User {
    public static String STATUS_USER_NOT_LOGGED = "com.rendavan.frotcomtracking.User.NOT_LOGGEDIN";
    public static String STATUS_NEW_LOGIN = "com.rendavan.frotcomtracking.User.NEW_LOGIN";
    public static String STATUS_EMAIL_VALIDATION_CHANGED = "com.rendavan.frotcomtracking.User.EMAIL_VALIDATION_CHANGED";

    private static String PREF_USERNAME_KEY = "pref_frotcomfree_username";
    private static String PREF_PASSWORD_KEY = "pref_frotcomfree_password";

    // Singleton
    private static User _instance = null;
    private SharedPreferences preferences;

    /**
     * Never persisted; starts as false after each initSingleton, even when credentials are stored.
     */
    private boolean loggedIn = false;
    private String username = "";
    private String password = "";
    /**
     * Starts as true and is not persisted; setEmailValidated broadcasts only when the value
     * changes.
     */
    private boolean emailValidated = true;

    private User() {
    }

    public static User getInstance() {
        if(_instance == null) {
            throw new NullPointerException("Singleton User wasn't initialized.");
        }
        return _instance;
    }

    public static void initSingleton(Context context) {
        _instance = new User();

        User.getInstance().preferences = PreferenceManager.getDefaultSharedPreferences(context);
        User.getInstance().username = User.getInstance().preferences.getString(PREF_USERNAME_KEY, "");
        User.getInstance().password = User.getInstance().preferences.getString(PREF_PASSWORD_KEY, "");
    }

    /**
     * Marks the user as logged in without checking the credentials, saves them, then broadcasts
     * STATUS_NEW_LOGIN.
     */
    public void setNewLogin(Context context, String username, String password) {
        this.username = username;
        this.password = password;
        loggedIn = true;

        saveCredentials();

        MyBroadcastHelper.sendLocalBroadcastIntent(context, STATUS_NEW_LOGIN);
    }

    /**
     * Changing the username logs out first if logged in, and clears the password so the old
     * password is not kept with a different user.
     */
    public void setUsername(Context context, String newUsername) {
        if(isLoggedIn())
            logout(context);

        username = newUsername;
        password = "";
        saveCredentials();
    }

    public String getUsername() { return username; }
	public String getPassword() { return password; }

	public boolean isLoggedIn() { return loggedIn; }

    /**
     * Both values must be non-null and longer than 5 characters; for example, a 6-character
     * username and a 6-character password pass, while 5 characters fail.
     */
    public boolean hasCredentials() {
        return username != null && username.length() > 5 && password != null && password.length() > 5;
    }

    /**
     * Clears and saves an empty password before logging out; the username stays stored.
     */
    public void logoutAndClearPassword(Context context) {
        password = "";
        saveCredentials();

        if(isLoggedIn())
            logout(context);
    }

    /**
     * Always broadcasts STATUS_USER_NOT_LOGGED, even when already logged out, and leaves the
     * stored credentials untouched.
     */
    public void logout(Context context) {
        loggedIn = false;
        MyBroadcastHelper.sendLocalBroadcastIntent(context, STATUS_USER_NOT_LOGGED);
    }

    public void setEmailValidated(Context context, boolean isEmailValidated) {
        if(emailValidated == isEmailValidated)
            return;

        emailValidated = isEmailValidated;
        MyBroadcastHelper.sendLocalBroadcastIntent(context, STATUS_EMAIL_VALIDATION_CHANGED);
    }

    public boolean getEmailValidated() {
        return emailValidated;
    }

    // region Private Methods
    private void saveCredentials() {
        // Writes both keys in one edit and commits synchronously.
        if(preferences != null)
            preferences.edit().putString(PREF_USERNAME_KEY, username).putString(PREF_PASSWORD_KEY, password).commit();
    }
    // endregion
}
