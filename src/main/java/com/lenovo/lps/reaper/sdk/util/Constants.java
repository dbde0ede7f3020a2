package com.lenovo.lps.reaper.sdk.util;

/**
 * Constants and enums shared by the SDK.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Normal: every initialize(Context) sets the SDK up; Smart: set up once by smartInitialize,
     * sessions are then counted on resume.
     */
    public enum InitializeMode {
        Normal, Smart
    }

    /**
     * Kinds of network detection event.
     */
    public enum NETWORK_DETECT_TYPE {
        Domain, Http
    }

    public static final class StorageQueue {

        /**
         * Each priority has its own queue in storage and its own dispatch threshold.
         */
        public enum Priority {
            /**
             * EventStorage writes these names into each record, so renaming one breaks decoding of
             * stored events.
             */
            High, Normal, Low
        }
    }

    public static final class TaskHeaderType {

        /**
         * The header that starts each reported event line.
         */
        public enum EventType {
            /**
             * The only event line header.
             */
            KLog
        }
    }

    public static final class MsgConst {

        /**
         * What a tap on a global message notification opens.
         */
        public enum ClickType {
            View
        }

        /**
         * Seconds between two message tasks; each task moves one step on, a received or added
         * message goes back to the second step.
         */
        public static final long[] INTERVAL_SECOND_DEFAULT = {60, 300, 900, 1800, 3600};
    }
}
