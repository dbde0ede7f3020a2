/*
 * Shows a short toast for an integer failure code: 0 shows the generic upgrade-failed message, 1
 * the network-unavailable message, 2 the insufficient-storage message, and any other value shows
 * nothing.
 */
package com.lenovo.safe.powercenter.download;

import android.content.Context;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;

public final class ErrorToast {
    static void showErrorToast(Context context, int type) {
        switch (type) {
            case 0:
                Toast.makeText(context, R.string.upgrade_failed_msg, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(context, R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(context, R.string.SUS_MSG_INSUFFICIENTSTORAGESPACE, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
