/*
 * Callback for CheckAlarmTask: execute runs in the background, and its Boolean result picks onTrue
 * or onFalse.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

public interface TaskCallback {

    public Boolean execute();

    public void onTrue();

    public void onFalse();
}
