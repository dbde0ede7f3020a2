/*
 * Holds up to five custom parameters for one event in two parallel arrays, with external index 1
 * to 5 mapped to array slot 0 to 4. put() checks the index and that name and value are non-null,
 * then cuts the name to 128 and the value to 512 characters before storing them. A slot counts as
 * filled only when its name is non-empty: isEmpty() and clone() use that rule, and the getters
 * return an empty string for unset slots and out-of-range indexes.
 */
package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.util.TLog;

/**
 * Store all Custom Param for an event. Name and Value are both store into array
 * User must call put() to insert data
 * Index of all parameters starts from 1. It ends at 5. 
 */
public class ParamMap {

    /**
     * Slot i-1 holds parameter i; null means never set.
     */
    private String name[] = new String[5];
    private String value[] = new String[5];

    private static final String TAG = "ParamMap";

    public ParamMap() {
    }

    /**
     * Return a copy of this object.
     */
    @Override
    public ParamMap clone() {
        ParamMap paramMap = new ParamMap();
        for (int i = 0; i < 5; ++i) {
            if (name[i] == null || name[i].length() == 0) {
                continue;
            }
            // Copying goes back through put, so the copy has its own arrays and the same indexes,
            // and slots with an empty name are left out.
            paramMap.put(i + 1, name[i], value[i]);
        }
        return paramMap;
    }

    /**
     * Overwrites any earlier parameter at the same index. Stores nothing and returns false for an
     * index outside 1 to 5 or a null name or value; an empty name is stored but later treated as
     * unset.
     */
    public boolean put(int i, String name, String value) {
        try {
            if (check(i, name, value)) {
                this.name[i - 1] = revise(name, 128);
                this.value[i - 1] = revise(value, 512);
                return true;
            }
        } catch (Exception e) {
            TLog.e(TAG, "ParamMap.put Exception: " + e.getMessage(), e);
        }
        return false;
    }

    public void clear() {
        name = new String[5];
        value = new String[5];
    }

    public boolean isEmpty() {
        for (int i = 0; i < 5; ++i) {
            if (name[i] != null && name[i].length() != 0) {
                return false;
            }
        }
        return true;
    }

    public String getName(int i) {
        if (i < 1 || i > 5) {
            return "";
        }

        return name[i - 1] == null ? "" : name[i - 1];
    }

    public String getValue(int i) {
        if (i < 1 || i > 5) {
            return "";
        }

        return value[i - 1] == null ? "" : value[i - 1];
    }

    /**
     * Check whether the parameters meet the corresponding requirements
     */
    private boolean check(int i, String name, String value) {
        if (i < 1 || i > 5) {
            TLog.w(TAG, String.format(
                    "index of custom parameter should greater than %s and less than %s.",
                    0, 6));
            return false;
        }

        if (name == null) {
            TLog.w(TAG, "name of custom parameter should not be null or empty.");
            return false;
        }

        if (value == null) {
            TLog.w(TAG, "value of custom parameter should not be null or empty.");
            return false;
        }

        return true;
    }

    /**
     * Example: a 600-character value comes back as its first 512 characters and a 200-character
     * name as its first 128; anything within the limit comes back unchanged.
     */
    private String revise(String context, int length) {
        try {
            if (context.length() > length) {
                TLog.e(TAG, "Each length of parameters value should less than 128 character, or will be CUT");
                return context.substring(0, length);
            } else {
                return context;
            }
        } catch (Exception ex) {
            return context;
        }
    }
}
