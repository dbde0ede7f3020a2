package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.util.Constants;

/**
 * Storage of events.
 */
public interface EventDao {

    /**get the amount of event in specific priority
     * @return  the amount of event in specific priority
     */
    public int countEvent(Constants.StorageQueue.Priority prio);

    /**get the oldest x number of event in specific priority
     * @param   eventNo  the number of event will be return
     * @param   prio    the priority of event
     * @return   the oldest x number of event
     */
    public Event[] getEvents(int eventNo, Constants.StorageQueue.Priority prio);

    /**get all events in specific priority
     * @param   prio    prio the priority of event
     * @return  all events in specific priority
     */
    public Event[] getEvents(Constants.StorageQueue.Priority prio);

    /**DeleteEvents
     * @param   eventNo the number of event will be delete
     * @param   prio    prio the priority of event
     * @return  if delete success return true
     */
    public boolean deleteEvents(int eventNo, Constants.StorageQueue.Priority prio);

    /** save one event
     * @param   eve     event will be saved
     */
    public void saveEvent(Event eve);

    /** Active a session
     */
    public void activeSession();

    /** accumulate the visits
     */
    public void addSessionVisits();

    /** Clear obsolete event
     * @param   thresholdTimestamp Expire the oldest records
     */
    public void truncate(long thresholdTimestamp);

    /** if the meta file loaded
     * @return  if the meta file loaded
     */
    public boolean isFileStorageMetaLoaded();
}
