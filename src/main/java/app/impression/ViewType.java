/*
 * Two int constants: hidden is 0 and impression is 1.
 */
package app.impression;

/**
 * How the ad SDK's view store classes a view.
 */
public class ViewType {
    public static final int TYPE_HIDDEN = 0;
    public static final int TYPE_IMPRESSION = 1;
}
