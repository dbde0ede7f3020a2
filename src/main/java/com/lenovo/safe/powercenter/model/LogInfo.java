package com.lenovo.safe.powercenter.model;

/**
 * One row of the log_infos table.
 */
public final class LogInfo {
    public int id;
    public String severity;
    public String time;
    public String tag;
    public String describe;
}
