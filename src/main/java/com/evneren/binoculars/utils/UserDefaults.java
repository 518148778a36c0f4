/*
 * Static get and put helpers for float, boolean and int settings, all kept in one private
 * preferences file named after the package. Each getter returns its default when the key is
 * absent.
 */
package com.evneren.binoculars.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the app's SharedPreferences.
 */
public class UserDefaults {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        // apply writes to disk in the background: getters see the new value at once, but the call
        // does not wait for the write.
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
