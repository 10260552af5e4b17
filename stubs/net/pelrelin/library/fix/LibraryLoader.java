package net.pelrelin.library.fix;

/**
 * Stand-in for the loader of CallRecorderFix's device-level native library. That library exists
 * only on the phone models it was built for and can't be had here, so this loads nothing;
 * CallRecorderFix's native methods then throw UnsatisfiedLinkError when called.
 */
public class LibraryLoader {

    public static void load() {
    }
}
