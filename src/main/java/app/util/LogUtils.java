/*
 * Thin wrappers over android.util.Log at the verbose, debug, info and error levels, plus print,
 * which writes the tag and message to standard output instead.
 */
package app.util;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void print(String tag, String message) {
        System.out.println(tag + " " + message);
    }
}
