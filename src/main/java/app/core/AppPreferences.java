/*
 * Wraps one SharedPreferences file and gives typed getters and setters for the chosen fuel, sort
 * order, services mask and shortage hiding, plus a set of booleans that mark onboarding screens as
 * shown and suggestions as hidden. Each getter reads its key with a default, so an empty file
 * gives fuel B7, sort LOCATION, mask 0 and false for every flag. The two enums are stored as their
 * constant names and turned back with valueOf. Each setter writes one key through apply(), so the
 * new value is visible to the next read on the same SharedPreferences at once, while the disk
 * write happens in the background.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.station.FuelType;
import app.station.ServicesMask;
import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {

    private final Context context;

    /**
     * The store that every getter and setter reads and writes; it is fixed at construction, so two
     * instances built with the same suffix share the same values.
     */
    private final SharedPreferences prefs;

    public static final Companion companion = new Companion();

    public AppPreferences(final Context context, final String suffix) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The file is "state", or "state_<suffix>" when a suffix is given, private to the app.
        SharedPreferences sharedPreferences = context.getSharedPreferences((suffix == null ? "state" : "state_" + suffix), Context.MODE_PRIVATE);
        Intrinsics.checkNotNull(sharedPreferences);
        this.prefs = sharedPreferences;
    }

    /**
     * A missing key falls back to "B7". valueOf throws IllegalArgumentException if the stored
     * string is not the name of any FuelType constant, so renaming a constant breaks values
     * already saved under the old name.
     */
    public final FuelType getFuel() {
        String name = this.prefs.getString("fuel", "B7");
        Intrinsics.checkNotNull(name);
        return FuelType.valueOf(name);
    }

    public final boolean getHideShortages() {
        return this.prefs.getBoolean("hide_shortages", false);
    }

    /**
     * The int under "services" is wrapped as it is, and 0 is used when the key is absent;
     * setServices stores getMask(), so the two round-trip.
     */
    public final ServicesMask getServices() {
        return new ServicesMask(this.prefs.getInt("services", 0));
    }

    /**
     * Same name-based round trip as getFuel, with LOCATION as the default; renaming a SortOrder
     * constant has the same effect here.
     */
    public final SortOrder getSort() {
        String name = this.prefs.getString("sort", "LOCATION");
        Intrinsics.checkNotNull(name);
        return SortOrder.valueOf(name);
    }

    public final boolean getAddRemovalSuggestHidden() {
        return this.prefs.getBoolean("add_removal_suggest.hidden", false);
    }

    public final boolean getAppShareSuggestHidden() {
        return this.prefs.getBoolean("app_share_suggest.hidden", false);
    }

    public final boolean getFeedbackRequestsHidden() {
        return this.prefs.getBoolean("feedback_requests.hidden", false);
    }

    public final boolean getOnboardingDisplayed() {
        return this.prefs.getBoolean("onboarding.displayed", false);
    }

    public final boolean getOnboardingPricesColors() {
        return this.prefs.getBoolean("onboarding.prices_colors", false);
    }

    public final boolean getRefuelOnboardingDisplayed() {
        return this.prefs.getBoolean("refuel.onboarding.displayed", false);
    }

    public final boolean getShortageOnboardingDisplayed() {
        return this.prefs.getBoolean("shortage.onboarding.displayed", false);
    }

    public final void setAddRemovalSuggestHidden(final boolean value) {
        this.prefs.edit().putBoolean("add_removal_suggest.hidden", value).apply();
    }

    public final void setAppShareSuggestHidden(final boolean value) {
        this.prefs.edit().putBoolean("app_share_suggest.hidden", value).apply();
    }

    public final void setFeedbackRequestsHidden(final boolean value) {
        this.prefs.edit().putBoolean("feedback_requests.hidden", value).apply();
    }

    /**
     * name() is the exact string that getFuel passes back to valueOf.
     */
    public final void setFuel(final FuelType value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.prefs.edit().putString("fuel", value.name()).apply();
    }

    public final void setHideShortages(final boolean value) {
        this.prefs.edit().putBoolean("hide_shortages", value).apply();
    }

    public final void setOnboardingDisplayed(final boolean value) {
        this.prefs.edit().putBoolean("onboarding.displayed", value).apply();
    }

    public final void setOnboardingPricesColors(final boolean value) {
        this.prefs.edit().putBoolean("onboarding.prices_colors", value).apply();
    }

    public final void setRefuelOnboardingDisplayed(final boolean value) {
        this.prefs.edit().putBoolean("refuel.onboarding.displayed", value).apply();
    }

    public final void setServices(final ServicesMask value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.prefs.edit().putInt("services", value.getMask()).apply();
    }

    public final void setShortageOnboardingDisplayed(final boolean value) {
        this.prefs.edit().putBoolean("shortage.onboarding.displayed", value).apply();
    }

    public final void setSort(final SortOrder value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.prefs.edit().putString("sort", value.name()).apply();
    }

    /**
     * Has no members beyond a private constructor; it only backs the static companion field.
     */
    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
