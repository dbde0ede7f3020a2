/*
 * Turns each content change into an empty message on the given Handler, with the constructor's
 * setting id as its what value, so one handler can serve several observers.
 */
package com.lenovo.safe.powercenter.ui;

import android.database.ContentObserver;
import android.os.Handler;

public class SettingContentObserver extends ContentObserver {
    private final Handler mHandler;
    private final int mWhichSetting;

    public SettingContentObserver(Handler handler, int whichSetting) {
        super(handler);
        mHandler = handler;
        mWhichSetting = whichSetting;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mHandler.sendEmptyMessage(mWhichSetting);
    }
}
