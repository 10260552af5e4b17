/*
 * Holds the string keys that a recorder's start Bundle is written and read with, and the integer
 * codes for call types. Each key and code comes from a static method, so callers on both sides
 * share one definition.
 */
package net.pelrelin.app;

/**
 * The keys of NativeRecorder's start Bundle and the call types it takes.
 */
public class ProcessingBase {

    public static class Params {
        public static class Keys {
            /** The output file's path. */
            public static String filePath() {
                // Whoever puts a value and whoever reads it must both go through this method,
                // because a changed string would leave the reader finding nothing.
                return "file_path";
            }

            /** The maximum length in minutes, -1 for none. */
            public static String maxMinutes() {
                return "max_minutes";
            }

            /** The phone number. */
            public static String number() {
                return "number";
            }

            /** The call type, a Call.Types value. */
            public static String callType() {
                return "call_type";
            }
        }
    }

    public static class Call {
        public static class Types {
            /** An incoming call. */
            public static int incoming() {
                // Any call that isn't incoming is coded 2, so only these two values are ever
                // produced here.
                return 1;
            }

            /** Any other call. */
            public static int other() {
                return 2;
            }
        }
    }
}
