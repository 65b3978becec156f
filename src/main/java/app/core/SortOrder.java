package app.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * AppPreferences saves the constant name, and renaming one makes saved sorts fail valueOf.
 */
public enum SortOrder {

    SMART,
    LOCATION,
    PRICE;

    private static final EnumEntries<SortOrder> ENTRIES = EnumEntriesKt.enumEntries(values());
}
