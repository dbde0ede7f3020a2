package com.lenovo.safe.powercenter.battery.status;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the power center's screens. It is a support-library FragmentActivity, so a screen such
 * as the capacity tab can host the support fragments that its layout declares.
 */
public class BatteryActivity extends FragmentActivity {
}
