/*
 * Plain mutable holder for one stored mode: an int id, a name and ten int setting states, each set
 * through its own setter and read back unchanged by its getter. Nothing checks, converts or
 * validates the values. A field that was never set reads as 0, or as null for the name.
 */
package com.lenovo.safe.powercenter.model;

/**
 * One row of the mode_infos table: a mode's id (the row's _id), its name and the state of each
 * setting the mode applies.
 */
public final class ModeInfo {
    /**
     * Stays 0 until setModeId is called, so a freshly built instance carries no row id until one
     * is assigned.
     */
    private int modeId;
    private String modeName;
    /**
     * Each setting from here down is a bare int with no range check; its meaning comes from the
     * code that writes it.
     */
    private int timeout;
    private int brightness;
    private int ringtone;
    private int wifi;
    private int data;
    private int autoRotate;
    private int vibrator;
    private int bluetooth;
    private int autoSync;
    private int airplane;

    public final int getModeId() {
        return modeId;
    }

    public final void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public final void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getBrightness() {
        return brightness;
    }

    public final void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public final int getRingtone() {
        return ringtone;
    }

    public final void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public final int getWifi() {
        return wifi;
    }

    public final void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public final int getData() {
        return data;
    }

    public final void setData(int data) {
        this.data = data;
    }

    public final int getAutoRotate() {
        return autoRotate;
    }

    public final void setAutoRotate(int autoRotate) {
        this.autoRotate = autoRotate;
    }

    public final int getVibrator() {
        return vibrator;
    }

    public final void setVibrator(int vibrator) {
        this.vibrator = vibrator;
    }

    public final int getBluetooth() {
        return bluetooth;
    }

    public final void setBluetooth(int bluetooth) {
        this.bluetooth = bluetooth;
    }

    public final int getAutoSync() {
        return autoSync;
    }

    public final void setAutoSync(int autoSync) {
        this.autoSync = autoSync;
    }

    public final int getAirplane() {
        return airplane;
    }

    public final void setAirplane(int airplane) {
        this.airplane = airplane;
    }
}
