package com.lenovo.lps.reaper.sdk.message;

/**
 * Receives the app messages that the server pushes (see AnalyticsTracker.setOnMsgListener).
 */
public interface OnMsgListener {

    /**
     * The three strings are one pushed message: its type, head and body.
     */
    void onReceive(String msgType, String msgHead, String msgBody);
}
