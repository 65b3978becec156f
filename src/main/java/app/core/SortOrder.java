/*
 * The ways the station list can be ordered; AppPreferences saves the chosen constant by name and
 * uses LOCATION as the default.
 */
package app.core;

public enum SortOrder {

    SMART,
    LOCATION,
    PRICE;
}
