/*
 * Counts missed calls and incoming SMS broadcasts and notifies registered listeners. The
 * constructor registers a PhoneStateListener with TelephonyManager and a BroadcastReceiver for
 * SMS_RECEIVED; both callbacks update one shared MmsCallCounters and walk their listener list.
 * Listeners receive the same counters object each time, so they read running totals and can reset
 * them. release() undoes both registrations.
 */
package com.lenovo.safe.powercenter.classicmode.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.safe.powercenter.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class MmsStateObserver {
    
    /**
     * The interface of state and event change listener.
     */
    public static interface StateListener {
        /**
         * Called on every call-state change, after the counters record the new state.
         */
        void onStateUpdated(MmsCallCounters counts);          
        /**
         * Called when a missed call or an SMS is counted; for a missed call it comes before
         * onStateUpdated.
         */
        void onEventOccurred(MmsCallCounters counts);
    }
    
    /**
     * A count of all related phone call and message events.
     */
    public static final class MmsCallCounters {
        private int smsCount;
        private int callCount;
        /**
         * Raw state from the latest onCallStateChanged, read by isOffHook.
         */
        private int lastCallState;
        
        public MmsCallCounters() {
            smsCount = 0;
            callCount = 0;
            lastCallState = TelephonyManager.CALL_STATE_IDLE;        
        }
        
        void incrementSmsCount() {
            ++smsCount;
        }
        
        void setCallState(int state) {
            lastCallState = state;
        }
        
        public boolean isOffHook() {
            return lastCallState == TelephonyManager.CALL_STATE_OFFHOOK;
        }
        
        void incrementCallCount() {
            ++callCount;
        }

        public int getSmsCount() {
            return smsCount;
        }

        public int getCallCount() {
            return callCount;
        }
        
        /**
         * Counts only grow from the observer's callbacks, so these resets are the only way back to
         * zero.
         */
        public void resetSmsCount() {
            smsCount = 0;
        }

        public void resetCallCount() {
            callCount = 0;
        }
    }
    
    private List<StateListener> smsListeners = null;
    private List<StateListener> phoneListeners = null;
    /**
     * Set to 2 in the constructor and never changed, so both callbacks are registered and every
     * listener goes into both lists.
     */
    private int listenMode = -1;
    private Context context = null;
    /**
     * One instance shared by both callbacks and handed to every listener.
     */
    private MmsCallCounters counters = null;
    private SmsReceiver smsReceiver = null;
    private CallStateListener callStateListener = null;
    
    public MmsStateObserver(Context context) {
        // 1: calls only, 0: SMS only, any other value: both
        listenMode = 2;
        this.context = context;
        this.counters = new MmsCallCounters();
        if (listenMode == 1) {
            registerPhoneListener();
        } else if (listenMode == 0) {
            registerSmsReceiver();
        } else {
            registerPhoneListener();
            registerSmsReceiver();
        }
    }
    
    private void registerPhoneListener() {
        phoneListeners = new ArrayList<StateListener>();
        final TelephonyManager manager = 
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The PhoneStateListener is kept in a field so release() can call listen with
        // LISTEN_NONE for it.
        callStateListener = new CallStateListener();
        manager.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
    }
    
    private void registerSmsReceiver() {
        smsListeners = new ArrayList<StateListener>();
        smsReceiver = new SmsReceiver();
        IntentFilter inputFilter = new IntentFilter();
        inputFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 places this receiver ahead of lower-priority receivers of the SMS
        // broadcast.
        inputFilter.setPriority(1000);
        context.registerReceiver(smsReceiver, inputFilter);
    }
    
    /**
     * This method must be called when this instance is not being used any more.
     */
    public final void release() {
        // Emptying the lists first means a callback that still arrives notifies no one.
        if (phoneListeners != null) {
            phoneListeners.clear();
        }
        if (smsListeners != null) {
            smsListeners.clear();
        }
        if (callStateListener != null) {
            final TelephonyManager manager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (smsReceiver != null) {
            context.unregisterReceiver(smsReceiver);
        }
    }
    
    /**
     * Accepts Object but rejects null or anything not a StateListener with
     * IllegalArgumentException; adding the same listener twice makes it notified twice.
     */
    public final void addListener(Object object) {
        if (object == null || (!(object instanceof StateListener))) {
            throw new IllegalArgumentException();
        }
        if (listenMode == 1) {
            phoneListeners.add((StateListener)object);
        } else if (listenMode == 0) {
            smsListeners.add((StateListener)object);
        } else {
            phoneListeners.add((StateListener)object);
            smsListeners.add((StateListener)object);
        }
    }
    
    /**
     * List.remove drops one matching entry per list, so a listener added twice stays registered
     * once.
     */
    public final void removeListener(Object object) {
        if (object == null || (!(object instanceof StateListener))) {
            throw new IllegalArgumentException();
        }
        if (listenMode == 1) {
            phoneListeners.remove(object);
        } else if (listenMode == 0) {
            smsListeners.remove(object);
        } else {
            phoneListeners.remove(object);
            smsListeners.remove(object);
        }
    }
    
    private final class CallStateListener extends PhoneStateListener {
        /**
         * Previous state, used to tell a missed call (RINGING then IDLE) from an answered or
         * outgoing one, which passes through OFFHOOK.
         */
        private int callState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
        		 AppLog.logToLogcat("PhoneMmsStateObserver", "onCallStateChanged   state = " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Example: IDLE, RINGING, IDLE counts one missed call; IDLE, RINGING, OFFHOOK,
                    // IDLE counts none, because OFFHOOK overwrites callState before IDLE arrives.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        // Ring but no pickup, treated as a missed call.
                        // Give the listeners an update.
                        
                        counters.incrementCallCount();
                        for (StateListener listener : phoneListeners) {
                            listener.onEventOccurred(counters);
                        }
                    }
                    callState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = TelephonyManager.CALL_STATE_RINGING;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
                default:
                    break;
            }
            
            // Runs for every state, unknown ones included, after any missed-call event, so
            // onStateUpdated sees the latest state and count.
            counters.setCallState(state);
            for (StateListener listener : phoneListeners) {
                listener.onStateUpdated(counters);
            }
        }
    }
    
    private final class SmsReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                AppLog.logToLogcat("PhoneMmsStateObserver", "MmsReceiver   action = " + action);
                // The filter already limits delivery to this action; the check also ignores any
                // other intent. The count is raised before notifying, so listeners see the new
                // total.
                if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                    // Give the listeners an update.
                    counters.incrementSmsCount();
                    for (StateListener listener : smsListeners) {
                        listener.onEventOccurred(counters);
                    }
                }
            }
        }
    }
}
