/*
 * Creates one shared instance lazily with double-checked locking, and the volatile field makes the
 * finished object visible across threads.
 */
package app.singleton;

public class Singleton {
    public static volatile Singleton instance;

    public static Singleton getInstance() {
        if (instance == null) {
            synchronized (Singleton.class) {
                if (instance == null) {
                    instance = new Singleton();
                }
            }
        }
        return instance;
    }
}
