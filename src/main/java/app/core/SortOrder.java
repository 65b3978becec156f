package app.core;

/**
 * AppPreferences saves the constant name, and renaming one makes saved sorts fail valueOf.
 */
public enum SortOrder {

    SMART,
    LOCATION,
    PRICE;

    private static final eb.a_2 ENTRIES = eb.b_2.a(values());
}
