package app.base.ui;

/**
 * A list item's view type: 0 for a recording (the start value), 1 for an ad row.
 */
public class Counter {
    public int viewType;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
