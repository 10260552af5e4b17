/*
 * Constants only; reordering them changes which button each ordinal stands for.
 */
package app.enums;

/**
 * Sort and filter of the recordings list, in the order of the sort dialog's buttons.
 */
public enum CallFilter {
    RECENT_CALL, ONLY_FAVORITE_CALL, ONLY_RECEIVED_CALL, ONLY_DIALED_CALL, OLDEST_CALL
}
