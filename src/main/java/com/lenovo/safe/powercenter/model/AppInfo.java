package com.lenovo.safe.powercenter.model;

import android.graphics.drawable.Drawable;

/**
 * Two AppInfo objects are equal only when their uid values match.
 */
public final class AppInfo {
    public int uid;
    public String label;
    public String packageName;
    public Drawable icon;

    public AppInfo(int uid) {
        this.uid = uid;
    }

    /**
     * Returns false on null or a non-AppInfo argument. hashCode is derived from uid, so equal
     * objects hash the same.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof AppInfo)) {
            return false;
        }
        AppInfo another = (AppInfo) other;
        return another.uid == this.uid;
    }

    @Override
    public final int hashCode() {
        return uid;
    }
}
