/*
 * Holds a mutable default slot of 1 and inherits DeviceInfo's static helpers.
 */
package com.lenovo.device.sim;

import com.lenovo.device.DeviceInfo;

final class SimConstants extends DeviceInfo {
    public static int defaultSlot = 1;

}
