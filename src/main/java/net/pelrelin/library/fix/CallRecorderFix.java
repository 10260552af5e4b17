/*
 * Runs LibraryLoader.load() once at class initialization, before any of these native methods run.
 */
package net.pelrelin.library.fix;

public class CallRecorderFix {

    static {
        LibraryLoader.load();
    }

    public static native int load();
    public static native int startFix(int mode);
    public static native int stopFix();
}
