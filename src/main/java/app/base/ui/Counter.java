package app.base.ui;

/**
 * Mutable int holder; count starts at 0.
 */
public class Counter {
    public int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
