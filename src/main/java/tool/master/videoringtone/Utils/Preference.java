/*
 * Wraps one SharedPreferences file named "VideoRingtone", and every Preference instance reads and
 * writes that same file, so values set through one are seen by the others. Setters use apply,
 * which updates memory at once and writes to disk in the background without reporting a failure.
 */
package tool.master.videoringtone.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. Unset strings read as null, unset booleans as
 * false and unset integers as 0.
 */
public class Preference {
    private final SharedPreferences prefs;

    public Preference(Context context) {
        prefs = context.getSharedPreferences("VideoRingtone", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Integer getInteger(String key) {
        // Boxed, yet never null: an unset key reads as 0.
        return prefs.getInt(key, 0);
    }

    public void setInteger(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
