/*
 * Keeps each pending event as the exact byte record that saveEvent writes, in one in-memory queue
 * per priority, and mirrors all queues plus the visit session fields into one file. saveEvent
 * stamps every record with the current session, visit count and network type. readEvent decodes a
 * record in the same field order, and getEvents, truncate and load all depend on it. load runs
 * from initialize, and save rewrites the whole file from position 0 after each change to the
 * queues or the session.
 */
package com.lenovo.lps.reaper.sdk.storage;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.api.EventDao;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.util.Constants.StorageQueue.Priority;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The events waiting to be sent, one queue per priority (oldest first), and the visit session,
 * kept in one FileStorage file: the session, then each event as a length-prefixed record. The
 * whole file is rewritten on every change.
 */
public class EventStorage implements EventDao {

    private static final String TAG = "EventStorage";

    // FileStorage deletes "lenovo_reaper.db" files that do not end in "10".
    private static final String FILE_NAME = "lenovo_reaper.db10";

    private final FileStorage fileStorage;

    /**
     * The constructor fills this with an empty list for every Priority, so queues.get never
     * returns null. EnumMap iterates High, Normal, Low, which fixes the order the records take in
     * the file.
     */
    private final EnumMap<Priority, LinkedList<byte[]>> queues = new EnumMap<Priority, LinkedList<byte[]>>(Priority.class);

    /**
     * Set on the task thread and read by callers on other threads without the lock, hence
     * volatile.
     */
    private volatile boolean metaLoaded;

    /**
     * Stored in the file header, so ids keep rising across restarts; saveEvent takes one per call.
     */
    private long nextId = 1;

    private int sessionId;

    private int randomVal;

    private long timestampFirst;

    private long timestampPre;

    private long timestampCur;

    /**
     * Zero means no session has started yet; activeSession and addSessionVisits both test it.
     */
    private int visits;

    public EventStorage(Context context) {
        fileStorage = new FileStorage(FILE_NAME, context);
        for (Priority prio : Priority.values()) {
            queues.put(prio, new LinkedList<byte[]>());
        }
    }

    /**
     * Opens the file and loads what it holds. Counts as loaded even when that fails, so events
     * are then kept in memory only.
     */
    public synchronized void initialize() {
        // If load throws partway, the records read before the failure stay in their queues.
        try {
            fileStorage.initialize();
            load();
        } catch (Exception e) {
            TLog.e(TAG, "load event storage fail. " + e.getMessage(), e);
        } finally {
            metaLoaded = true;
        }
    }

    @Override
    public boolean isFileStorageMetaLoaded() {
        return metaLoaded;
    }

    @Override
    public synchronized int countEvent(Priority prio) {
        return queues.get(prio).size();
    }

    @Override
    public synchronized Event[] getEvents(int eventNo, Priority prio) {
        List<Event> events = new ArrayList<Event>();
        for (byte[] record : queues.get(prio)) {
            // Stops after eventNo decoded events, oldest first, so zero or less gives an empty
            // array. A record that fails to decode is skipped and does not count, but it stays in
            // the queue.
            if (events.size() >= eventNo) {
                break;
            }
            try {
                events.add(readEvent(record));
            } catch (IOException e) {
                TLog.e(TAG, "bad event record. " + e.getMessage());
            }
        }
        return events.toArray(new Event[events.size()]);
    }

    @Override
    public synchronized Event[] getEvents(Priority prio) {
        return getEvents(countEvent(prio), prio);
    }

    @Override
    public synchronized boolean deleteEvents(int eventNo, Priority prio) {
        LinkedList<byte[]> queue = queues.get(prio);
        // Removes up to eventNo of the oldest records, and asking for more than the queue holds
        // just empties it. The returned value reports only the file write; the queue has changed
        // either way.
        for (int i = 0; i < eventNo && !queue.isEmpty(); i++) {
            queue.removeFirst();
        }
        return save();
    }

    /**
     * Stores the event with the current session and network status.
     */
    @Override
    public synchronized void saveEvent(Event eve) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Fields are written in the exact order readEvent reads them, so changing one side
            // means changing the other. A string over 65535 encoded bytes makes writeUTF throw,
            // and the event is then logged and not stored.
            out.writeLong(nextId++);
            out.writeUTF(eve.getPriority().name());
            out.writeInt(sessionId);
            out.writeInt(randomVal);
            out.writeLong(timestampFirst);
            out.writeLong(timestampPre);
            out.writeLong(timestampCur);
            out.writeLong(eve.getTimestampEvent());
            out.writeInt(visits);
            writeString(out, eve.getAccount());
            writeString(out, eve.getCategory());
            writeString(out, eve.getAction());
            writeString(out, eve.getLabel());
            out.writeInt(eve.getValue());
            out.writeInt(PlusUtil.NetworkStatus.getNetworkType());
            out.writeInt(PlusUtil.NetworkStatus.getNetworkSubType());
            writeString(out, eve.getUserId());
            writeString(out, eve.getUserIdClass());
            // Parameter slots 1 to 5 are each written as a name followed by a value; an empty name
            // marks an unused slot for readEvent.
            for (int i = 1; i < 6; i++) {
                writeString(out, eve.getParamName(i));
                writeString(out, eve.getParamValue(i));
            }
            out.flush();
            queues.get(eve.getPriority()).add(bytes.toByteArray());
            // The result of save is ignored here, so the event stays queued in memory even when
            // the file write fails.
            save();
        } catch (IOException e) {
            TLog.e(TAG, "save event fail. " + e.getMessage(), e);
        }
    }

    /**
     * Starts the first visit if there is none yet.
     */
    @Override
    public synchronized void activeSession() {
        // Only the first call has any effect; for a start at time T, the first, previous and
        // current timestamps are all T and visits is 1.
        if (visits == 0) {
            Random random = new Random();
            randomVal = random.nextInt(Integer.MAX_VALUE);
            sessionId = random.nextInt(Integer.MAX_VALUE);
            timestampFirst = System.currentTimeMillis();
            timestampPre = timestampFirst;
            timestampCur = timestampFirst;
            visits = 1;
            save();
        }
    }

    /**
     * Starts a new visit: a new session id, the current visit becomes the previous one.
     */
    @Override
    public synchronized void addSessionVisits() {
        if (visits == 0) {
            activeSession();
            return;
        }
        // The random value and the first timestamp are kept. For example, a visit started at T1
        // followed by a new one at T2 gives previous T1, current T2 and visits 2.
        sessionId = new Random().nextInt(Integer.MAX_VALUE);
        timestampPre = timestampCur;
        timestampCur = System.currentTimeMillis();
        visits++;
        save();
    }

    /**
     * Drops the events that happened before the threshold.
     */
    @Override
    public synchronized void truncate(long thresholdTimestamp) {
        for (LinkedList<byte[]> queue : queues.values()) {
            for (Iterator<byte[]> it = queue.iterator(); it.hasNext();) {
                try {
                    // Only events strictly earlier than the threshold go, so one at exactly the
                    // threshold stays; a record that cannot be decoded is dropped as well.
                    if (readEvent(it.next()).getTimestampEvent() < thresholdTimestamp) {
                        it.remove();
                    }
                } catch (IOException e) {
                    it.remove();
                }
            }
        }
        save();
    }

    private Event readEvent(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        long id = in.readLong();
        Priority prio = Priority.valueOf(in.readUTF());
        int session = in.readInt();
        int random = in.readInt();
        long first = in.readLong();
        long pre = in.readLong();
        long cur = in.readLong();
        long eventTime = in.readLong();
        int visitNo = in.readInt();
        String account = in.readUTF();
        String category = in.readUTF();
        String action = in.readUTF();
        String label = in.readUTF();
        int value = in.readInt();
        int networkStatus = in.readInt();
        int netSubType = in.readInt();
        String userId = in.readUTF();
        String userIdClass = in.readUTF();
        ParamMap param = new ParamMap();
        for (int i = 1; i < 6; i++) {
            String name = in.readUTF();
            String paramValue = in.readUTF();
            // Slots with an empty name are left out of the ParamMap, so a parameter written with
            // an empty name does not come back.
            if (name.length() > 0) {
                param.put(i, name, paramValue);
            }
        }
        return new Event(id, session, account, random, first, pre, cur, eventTime, visitNo,
                category, action, label, value, networkStatus, netSubType, userId, userIdClass,
                prio, param);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // Null is stored as the empty string, so it reads back as "", not null.
        out.writeUTF(s == null ? "" : s);
    }

    private void load() throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        fileStorage.position(0L);
        // Reads from the start of the file in chunks of up to 8192 bytes, appending the buffer's
        // bytes up to its limit each round, until a read leaves nothing in the buffer.
        while (true) {
            fileStorage.readRecord(buffer);
            if (!buffer.hasRemaining()) {
                break;
            }
            content.write(buffer.array(), 0, buffer.limit());
        }
        // An empty file keeps the defaults: visits 0, so no session yet, and nextId 1.
        if (content.size() == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content.toByteArray()));
        sessionId = in.readInt();
        randomVal = in.readInt();
        timestampFirst = in.readLong();
        timestampPre = in.readLong();
        timestampCur = in.readLong();
        visits = in.readInt();
        nextId = in.readLong();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            // Each record is decoded once only to learn its queue; a record that cannot be decoded
            // throws and ends the load, leaving the later records unread.
            Priority prio = readEvent(record).getPriority();
            queues.get(prio).add(record);
        }
    }

    private boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(sessionId);
            out.writeInt(randomVal);
            out.writeLong(timestampFirst);
            out.writeLong(timestampPre);
            out.writeLong(timestampCur);
            out.writeInt(visits);
            out.writeLong(nextId);
            // The header is 48 bytes including this count; for example, two records of 100 and 120
            // bytes give a file of 48 + 104 + 124 = 276 bytes.
            int count = 0;
            for (LinkedList<byte[]> queue : queues.values()) {
                count += queue.size();
            }
            out.writeInt(count);
            for (LinkedList<byte[]> queue : queues.values()) {
                for (byte[] record : queue) {
                    out.writeInt(record.length);
                    out.write(record);
                }
            }
            out.flush();
            ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
            fileStorage.position(0L);
            while (buffer.hasRemaining()) {
                fileStorage.writeRecord(buffer);
            }
            // Cuts off whatever a longer earlier content left past the new end.
            fileStorage.truncate(bytes.size());
            fileStorage.flush();
            return true;
        } catch (Exception e) {
            TLog.e(TAG, "write event storage fail. " + e.getMessage(), e);
            return false;
        }
    }
}
