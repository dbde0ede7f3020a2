/*
 * Static helpers for SharedPreferences. FeaturePrefs reads integer feature flags from the private
 * "featurePrefs" file. The put methods write through an editor that the caller supplies and call
 * commit, which writes synchronously, before returning. Each single-value method commits once per
 * key; each array method writes every pair and then commits once.
 */
package com.lenovo.safe.powercenter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class PrefsUtil {

    public static final class FeaturePrefs {
        public static int getFeatureInt(Context context, String key, int defaultValue) {
            if (context == null || TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException();
            }
            SharedPreferences prefs = context.getSharedPreferences("featurePrefs", 0);
            return prefs.getInt(key, defaultValue);
        }

        /**
         * Only the exact value 1 counts as enabled, so 0, -1 or 2 all read as disabled.
         */
        public static boolean isEnabled(int featureConfig) {
            return 1 == featureConfig;
        }
    }

    public static void putBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        checkEditorAndKey(editor, key);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putBooleans(SharedPreferences.Editor editor, String[] keys, boolean[] values) {
        checkEditorAndKeys(editor, keys);
        // Values are looked up by the index of each key, so a values array shorter than keys
        // throws ArrayIndexOutOfBoundsException before commit. Extra values are ignored, and a
        // null values array throws NullPointerException.
        for (int i = 0; i < keys.length; i++) {
            editor.putBoolean(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void putInt(SharedPreferences.Editor editor, String key, int value) {
        checkEditorAndKey(editor, key);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putInts(SharedPreferences.Editor editor, String[] keys, int[] values) {
        checkEditorAndKeys(editor, keys);
        for (int i = 0; i < keys.length; i++) {
            editor.putInt(keys[i], values[i]);
        }
        editor.commit();
    }

    public static void putLong(SharedPreferences.Editor editor, String key, long value) {
        checkEditorAndKey(editor, key);
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putString(SharedPreferences.Editor editor, String key, String value) {
        checkEditorAndKey(editor, key);
        editor.putString(key, value);
        editor.commit();
    }

    public static void putStrings(SharedPreferences.Editor editor, String[] keys, String[] values) {
        checkEditorAndKeys(editor, keys);
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.commit();
    }

    /**
     * Accepts any non-null editor with a non-empty key; an empty string is rejected just like
     * null.
     */
    private static void checkEditorAndKey(SharedPreferences.Editor editor, String key) {
        if (editor == null || TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException();
        }
    }

    private static void checkEditorAndKeys(SharedPreferences.Editor editor, String[] keys) {
        // Only the array itself is checked; null or empty strings inside it reach the editor
        // unchecked.
        if (editor == null || keys == null || keys.length <= 0) {
            throw new IllegalArgumentException();
        }
    }
}
