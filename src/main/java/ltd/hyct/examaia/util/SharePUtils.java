/*
 * Wraps one app-wide SharedPreferences file behind a lazily created singleton. init must run
 * before any get or put, because every accessor reads the settings field, which stays null until
 * then. Writes go through apply, so memory updates at once and the disk write happens in the
 * background. String and SPEnum keys address the same entries.
 */
package ltd.hyct.examaia.util;

import android.content.Context;
import android.content.SharedPreferences;

import ltd.hyct.examaia.constant.Config;
import ltd.hyct.examaia.enums.SPEnum;

/**
 * SharedPreferences 存取。SPEnum 形式的方法用 getKey() 作为键，与传字符串键的方法存取同一项
 */
public class SharePUtils {
    private static SharePUtils instance;
    /**
     * Public, and the tests reach it directly to clear the file or to read all of its entries.
     */
    public SharedPreferences settings;

    /**
     * Synchronized so that concurrent first calls create one instance; it does not call init.
     */
    public static synchronized SharePUtils getInstence() {
        if (instance == null) {
            instance = new SharePUtils();
        }
        return instance;
    }

    public void init(Context context) {
        // Takes the application context, so passing an activity does not tie the preferences to
        // that activity.
        settings = context.getApplicationContext().getSharedPreferences(Config.SharedPreferences_URL, Context.MODE_PRIVATE);
    }

    /**
     * The Context parameter is never read here or in the other Context-taking methods, which is
     * why the SPEnum overloads can pass null.
     */
    public String getStringData(Context context, String key, String defValue) {
        return getStringData(key, defValue);
    }

    public String getStringData(String key, String defValue) {
        return settings.getString(key, defValue);
    }

    public String getStringData(SPEnum key, String defValue) {
        return getStringData(key.getKey(), defValue);
    }

    public void putStringData(Context context, String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    public void putStringData(SPEnum key, String value) {
        // Delegates with a null context, which works only because the context goes unread.
        putStringData(null, key.getKey(), value);
    }

    public int getIntData(Context context, String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    public void putIntData(Context context, String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    public boolean getBooleanData(Context context, String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    public boolean getBooleanData(SPEnum key, boolean defValue) {
        // Returns defValue when the key is absent.
        return getBooleanData(null, key.getKey(), defValue);
    }

    public void putBooleanData(Context context, String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }

    public void putBooleanData(SPEnum key, boolean value) {
        putBooleanData(null, key.getKey(), value);
    }
}
