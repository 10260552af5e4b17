package net.pelrelin.app;

/**
 * The keys of NativeRecorder's start Bundle and the call types it takes.
 */
public class ProcessingBase {

    public static class a {
        public static class f {
            /** The output file's path. */
            public static String a() {
                return "file_path";
            }

            /** The maximum length in minutes, -1 for none. */
            public static String c() {
                return "max_minutes";
            }

            /** The phone number. */
            public static String d() {
                return "number";
            }

            /** The call type, one of b.c's. */
            public static String e() {
                return "call_type";
            }
        }
    }

    public static class b {
        public static class c {
            /** An incoming call. */
            public static int a() {
                return 1;
            }

            /** Any other call. */
            public static int b() {
                return 2;
            }
        }
    }
}
