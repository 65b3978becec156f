package datastore.preferences;

import androidx.datastore.preferences.core.MutablePreferences;

final class MutablePreferencesAccess {
    private MutablePreferencesAccess() {
    }

    /**
     * The library's freeze() is Kotlin-internal; Java sees it under its module-mangled name.
     */
    static void freeze(MutablePreferences preferences) {
        preferences.freeze$datastore_preferences_core();
    }
}
