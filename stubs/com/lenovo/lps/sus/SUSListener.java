package com.lenovo.lps.sus;

/**
 * Stand-in for the listener of the Lenovo software update service (SUS) client library: SUS calls
 * it on the main thread with each event; param is the query answer (JSON) or the downloaded file.
 */
public interface SUSListener {
    void onUpdateNotification(EventType eventType, String param, Object obj);
}
