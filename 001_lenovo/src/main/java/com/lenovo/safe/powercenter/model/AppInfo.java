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
     * Throws on null or a non-AppInfo argument instead of returning false. hashCode is not
     * overridden, so equal objects may hash differently.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof AppInfo)) {
            throw new IllegalArgumentException();
        }
        AppInfo another = (AppInfo) other;
        return another.uid == this.uid;
    }
}
