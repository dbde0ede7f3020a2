package com.lenovo.lps.sus;

/**
 * Stand-in for the event kinds of the Lenovo software update service (SUS) client library, which
 * no registry serves: the ones download/UpgradeManager handles.
 */
public enum EventType {
    SUS_QUERY_RESP,
    SUS_DOWNLOADCOMPLETE,
    SUS_FAIL_NETWORKUNAVAILABLE,
    SUS_FAIL_NOWLANCONNECTED,
    SUS_FAIL_INSUFFICIENTSTORAGESPACE,
    SUS_FAIL_DOWNOLADFOLDER_FOLDER_NOTEXIST,
    SUS_FAIL_DOWNLOAD_EXCEPTION
}
