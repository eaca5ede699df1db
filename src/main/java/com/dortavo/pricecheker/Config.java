package com.dortavo.pricecheker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Config {

    // The settings screen (res/xml/preferences.xml) writes these two keys
    private static final String IP = "ip";
    private static final String SETTING_PASSWORD = "setting_password";
    /**
     * Returned by getSettingPassword until something saves the "setting_password" key.
     */
    private static final String DEFAULT_SETTING_PASSWORD = "1234";

    /**
     * Each constant holds the path that getURL puts after the address, so an address ending in '/'
     * would give a double slash.
     */
    public enum URL {
        SERVERSTATUS("/status"),
        databses("/databases"),
        LOGIN("/login"),
        CHEKUPDATE("/check_update");

        public final String path;

        URL(String path) {
            this.path = path;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getValue(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getIP(Context context) {
        return getValue(context, IP, "127.0.0.1");
    }

    public static String getURL(Context context, URL url) {
        return getURL(context, getIP(context), url);
    }

    public static String getURL(Context context, String ip, URL url) {
        return "http://" + ip + url.path;
    }

    /**
     * The path is added as it is, so it needs its own leading '/', as in "/DownloadAPK.php".
     */
    public static String getURL(Context context, String path) {
        return "http://" + getIP(context) + path;
    }

    public static int getLoginStatus(Context context) {
        // Gives 0 when nothing was saved; the tests store 1 to stand for a saved login.
        return prefs(context).getInt("login_status", 0);
    }

    public static void setLoginStatus(Context context, int status) {
        setInt(context, "login_status", status);
    }

    public static String getDatasource_list(Context context) {
        // Holds every name in one string, each name followed by a comma, as in
        // "main_store,branch_store,"; it is empty when nothing has been cached.
        return getValue(context, "datasource_list", "");
    }

    public static void setDatasource_list(Context context, String list) {
        setValue(context, "datasource_list", list);
    }

    public static int getSelectedDatasource(Context context) {
        // Gives -1 when no database has been chosen; otherwise it is a spinner position.
        return prefs(context).getInt("selected_datasource", -1);
    }

    public static void setSelectedDatasource(Context context, int position) {
        setInt(context, "selected_datasource", position);
    }

    public static void setSelectedDatasourceN(Context context, String name) {
        // The name is stored under its own key, apart from the position stored by
        // setSelectedDatasource.
        setValue(context, "selected_datasource_name", name);
    }

    public static String getUsername(Context context) {
        return getValue(context, "username", "");
    }

    public static void setUsername(Context context, String username) {
        setValue(context, "username", username);
    }

    public static String getPassword(Context context) {
        return getValue(context, "password", "");
    }

    public static void setPassword(Context context, String password) {
        setValue(context, "password", password);
    }

    public static void setUName(Context context, String name) {
        setValue(context, "uname", name);
    }

    public static void setDeviceID(Context context, String id) {
        setValue(context, "device_id", id);
    }

    public static String getSettingPassword(Context context) {
        return getValue(context, SETTING_PASSWORD, DEFAULT_SETTING_PASSWORD);
    }

    public static String getApkVersion(Context context) {
        try {
            // Gives the versionName of the installed package; if the package manager can't find
            // the app's own package, the catch returns "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
