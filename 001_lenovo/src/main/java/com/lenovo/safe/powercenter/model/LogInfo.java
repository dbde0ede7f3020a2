package com.lenovo.safe.powercenter.model;

/**
 * One row of the log_infos table. The extra field has no column there.
 */
public final class LogInfo {
    public int severity;
    public String time;
    public String tag;
    public String describe;
    public String extra;
}
