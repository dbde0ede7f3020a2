/*
 * Holds a fixed list of three package names, set once in the static initializer.
 */
package com.lenovo.safe.powercenter.settings;

public final class PowerSavingApps {
    public static final String[] powerSavingPackages;

    static {
        powerSavingPackages = new String[]{"com.lenovo.powersaving", "com.android.savepower", "com.battery.view"};
    }
}
