package net.pelrelin.library.fix;

import i.a.b.a.b;

public class CallRecorderFix {

    static {
        // Runs once when the class is initialized, before any native method is called.
        b.a();
    }

    public static native int load();
    public static native int startFix(int mode);
    public static native int stopFix();
}
