/*
 * Wraps the system clock so each report carries a double millisecond timestamp.
 */
package app.measurement;

public final class TimeUtil {

    /**
     * Wall-clock time in milliseconds, the timestamp handed on with each report.
     */
    public static double currentTime() {
        return System.currentTimeMillis();
    }
}
