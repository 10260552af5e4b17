/*
 * Each one travels by name in ShowFragmentActivity's intent and comes back through valueOf.
 */
package app.enums;

/**
 * The screens ShowFragmentActivity shows.
 */
public enum FragmentType {
    SETTING, SET_PASSWORD_RECOVERY, PASSWORD_RECOVERY
}
