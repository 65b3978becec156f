/*
 * Turns app events into Firebase Analytics events. Each public function builds a Bundle with
 * bundleOf, or passes null when there is nothing to add, and logs it under a fixed snake_case
 * event name through FirebaseAnalytics.getInstance on the given context. The Android Auto
 * functions take a CarContext, which is also a Context, and the Android Auto start event also
 * reads the car's ConstraintManager. Permission results share one event, and so do stations list
 * expand and collapse, each through a private helper that fills fixed parameters. The object holds
 * no state, so calls may come in any order.
 */
package app.util

import android.appwidget.AppWidgetProvider
import android.content.Context
import androidx.car.app.CarContext
import androidx.car.app.constraints.ConstraintManager
import androidx.core.os.bundleOf
import app.core.NotificationSettings
import app.core.SortOrder
import app.filters.StationFilters
import app.price.PriceUpdate
import app.refuel.Refuel
import app.refuel.RefuelGroup
import app.station.FuelType
import app.station.Place
import app.station.RouteOption
import app.station.Station
import com.google.firebase.analytics.FirebaseAnalytics
import java.math.BigDecimal
import kotlin.reflect.KClass

/**
 * Keeps no fields: every function fetches the FirebaseAnalytics instance from the Context it is
 * given, so no Context is held after a call returns.
 */
object AnalyticsEvents {

    fun logAndroidAutoStart(context: CarContext) {
        val carAppApiLevel = context.carAppApiLevel
        val isDarkMode = context.isDarkMode
        // getCarService returns a plain object, so the result is cast to the manager type that
        // CONSTRAINT_SERVICE names.
        val constraintManager = context.getCarService(CarContext.CONSTRAINT_SERVICE) as ConstraintManager
        val appDrivenRefreshEnabled = constraintManager.isAppDrivenRefreshEnabled
        // The two flags go in as booleans, while the API level is turned into a string, so a level
        // of 5 is reported as the label "5" rather than as a number.
        val params = bundleOf(
            "appDrivenRefreshEnabled" to appDrivenRefreshEnabled,
            "isDarkMode" to isDarkMode,
            "carAppApiLevel" to carAppApiLevel.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("android_auto_start", params)
    }

    /**
     * Logs only the enum-style name of the newly chosen fuel, with no station attached.
     */
    fun logAndroidAutoFuelChange(context: CarContext, fuel: FuelType) {
        val params = bundleOf(
            "name" to fuel.name
        )
        FirebaseAnalytics.getInstance(context).logEvent("android_auto_fuel_change", params)
    }

    fun logAndroidAutoStationDetails(context: CarContext, id: Long, fuel: FuelType) {
        // Carries the same parameters as logStationDetails, but under its own event name, so car
        // and phone detail views are counted apart.
        val params = bundleOf(
            "id" to id.toString(),
            "fuel" to fuel.name,
        )
        FirebaseAnalytics.getInstance(context).logEvent("android_auto_station_details", params)
    }

    fun logAndroidAutoItinerary(context: CarContext, station: Station) {
        val params = bundleOf(
            "id" to station.id.toString()
        )
        FirebaseAnalytics.getInstance(context).logEvent("android_auto_itinerary", params)
    }

    fun logAdRemovalSuggestHide(context: Context, afterSuggest: Boolean) {
        // afterSuggest is sent as the string "true" or "false", not as a boolean, and the app
        // share and feedback request hides do the same.
        val params = bundleOf(
            "after_suggest" to afterSuggest.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("ad_removal_suggest_hide", params)
    }

    fun logAppShareSuggestHide(context: Context, afterSuggest: Boolean) {
        val params = bundleOf(
            "after_suggest" to afterSuggest.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("app_share_suggest_hide", params)
    }

    fun logConfirmPriceCancel(context: Context, station: Station, fuel: FuelType) {
        // station.id goes in without toString, so bundleOf stores it under its own type, unlike
        // the string id that the itinerary, share and feedback events send.
        val params = bundleOf(
            "stationId" to station.id,
            "fuel" to fuel.name,
        )
        FirebaseAnalytics.getInstance(context).logEvent("confirm_price_cancel", params)
    }

    fun logConfirmPrice(context: Context, station: Station, fuel: FuelType) {
        val params = bundleOf(
            "stationId" to station.id,
            "fuel" to fuel.name,
        )
        FirebaseAnalytics.getInstance(context).logEvent("confirm_price", params)
    }

    fun logWidgetCreate(context: Context, station: Station, fuel: FuelType, widget: AppWidgetProvider) {
        val params = bundleOf(
            "id" to station.id.toString(),
            "fuel" to fuel.name,
            "provider" to widget.javaClass.simpleName,
        )
        FirebaseAnalytics.getInstance(context).logEvent("widget_create", params)
    }

    fun logFeedback(context: Context, station: Station) {
        val params = bundleOf(
            "id" to station.id.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("feedback", params)
    }

    fun logFeedbackRequestHide(context: Context, afterSuggest: Boolean) {
        val params = bundleOf(
            "after_suggest" to afterSuggest.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("feedback_request_hide", params)
    }

    fun logFiltersApply(context: Context, filters: StationFilters) {
        // Only the value of countServices(), turned into a string, and the hideShortages boolean
        // are sent, not the filter object itself.
        val params = bundleOf(
            "services" to filters.services.countServices().toString(),
            "hide_shortages" to filters.hideShortages,
        )
        FirebaseAnalytics.getInstance(context).logEvent("filters_apply", params)
    }

    fun logFiltersClear(context: Context, source: String) {
        // The caller's source label is passed on unchanged, so the filters_clear and filters_open
        // events can only be split by the labels the callers choose.
        val params = bundleOf(
            "source" to source,
        )
        FirebaseAnalytics.getInstance(context).logEvent("filters_clear", params)
    }

    fun logFiltersOpen(context: Context, source: String) {
        val params = bundleOf(
            "source" to source,
        )
        FirebaseAnalytics.getInstance(context).logEvent("filters_open", params)
    }

    fun logInAppReviewOpen(context: Context) {
        // Passing null logs the event with no parameters of its own.
        FirebaseAnalytics.getInstance(context).logEvent("in_app_review_open", null)
    }

    fun logItinerary(context: Context, station: Station) {
        val params = bundleOf(
            "id" to station.id.toString()
        )
        FirebaseAnalytics.getInstance(context).logEvent("itinerary", params)
    }

    fun logMainPermissionDenied(context: Context) {
        // Routes through logPermission, so main-screen and onboarding answers land in one
        // permission event and are told apart by the source parameter.
        logPermission(context, "main", "deny")
    }

    fun logMainPermissionGranted(context: Context) {
        logPermission(context, "main", "grant")
    }

    fun logNotificationsDisplayed(context: Context, priceUpdate: PriceUpdate, priceDelta: BigDecimal) {
        // The comparisons use BigDecimal.compareTo, so scale is ignored: a delta of -0.010 gives
        // "decrease", and 0.00 gives "same" just as 0 does.
        val type = when {
            priceDelta < 0.toBigDecimal() -> "decrease"
            priceDelta > 0.toBigDecimal() -> "increase"
            else -> "same"
        }
        val fuel = FuelType.fromId(priceUpdate.fuelId)
        val params = bundleOf(
            "stationId" to priceUpdate.stationId,
            "type" to type,
            "fuel" to fuel.name,
        )
        FirebaseAnalytics.getInstance(context).logEvent("notifications_displayed", params)
    }

    fun logNotificationsSettingsOpen(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("notifications_settings_open", null)
    }

    fun logNotificationsSettingsSet(context: Context, notificationSettings: NotificationSettings) {
        // Ids are mapped to fuel names, and distinct keeps the first occurrence of each in order,
        // so names A, B, A become "A,B". An empty id set yields an empty string.
        val fuels = notificationSettings.fuelIds.map { FuelType.fromId(it).name }.distinct().joinToString(",")
        val params = bundleOf(
            "enabled" to notificationSettings.enabled,
            "decrease" to notificationSettings.notificationTypes.isPriceDecrease,
            "increase" to notificationSettings.notificationTypes.isPriceIncrease,
            "fuels" to fuels,
        )
        FirebaseAnalytics.getInstance(context).logEvent("notifications_settings_set", params)
    }

    fun logOldPriceNoticeOpen(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("old_price_notice_open", null)
    }

    fun logOnboardingPermissionDenied(context: Context) {
        logPermission(context, "onboarding", "deny")
    }

    fun logOnboardingPermissionGranted(context: Context) {
        logPermission(context, "onboarding", "grant")
    }

    fun logPathRequest(context: Context, origin: Place.NamedPlace, destination: Place.NamedPlace, exclude: Set<RouteOption>?) {
        val params = bundleOf(
            "origin" to origin.name,
            "destination" to destination.name,
            "exclude" to exclude?.sorted()?.joinToString(",")
        )
        FirebaseAnalytics.getInstance(context).logEvent("path_request", params)
    }

    fun logPathRewardClose(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_close", null)
    }

    fun logPathRewardCompleted(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_completed", null)
    }

    fun logPathRewardDialogCancel(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_dialog_cancel", null)
    }

    fun logPathRewardDialogOk(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_dialog_ok", null)
    }

    fun logPathRewardDialogOpen(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_dialog_open", null)
    }

    fun logPathRewardFailedToLoad(context: Context, errorCode: Int) {
        val params = bundleOf(
            "error" to errorCode.toString()
        )
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_failed_to_load", params)
    }

    fun logPathRewardOpen(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("path_reward_open", null)
    }

    fun logCitySelected(context: Context, place: Place) {
        // This when has no else branch, so adding a Place subtype stops this from compiling until
        // it is handled here. The current location is logged as a fixed label, never as
        // coordinates.
        val name = when (place) {
            is Place.CurrentLocationPlace -> "UserLocation"
            is Place.NamedPlace -> place.name
        }
        val params = bundleOf("name" to name)
        FirebaseAnalytics.getInstance(context).logEvent("city_selected", params)
    }

    fun logRefuelAdd(context: Context, refuel: Refuel) {
        val params = bundleOf(
            "total_price" to refuel.totalPrice,
            "fuel" to FuelType.fromId(refuel.fuelId).name,
            "volume" to refuel.volume,
        )
        FirebaseAnalytics.getInstance(context).logEvent("refuel_add", params)
    }

    fun logRefuelDelete(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("refuel_delete", null)
    }

    fun logRefuelGroup(context: Context, refuelGroup: KClass<out RefuelGroup>) {
        val params = bundleOf(
            "group" to refuelGroup.simpleName
        )
        FirebaseAnalytics.getInstance(context).logEvent("refuel_group", params)
    }

    fun logShare(context: Context, station: Station) {
        val params = bundleOf(
            "id" to station.id.toString(),
        )
        FirebaseAnalytics.getInstance(context).logEvent("share", params)
    }

    fun logShareApp(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("share_app", null)
    }

    fun logShortageNoticeOpen(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("shortage_notice_open", null)
    }

    fun logSortChange(context: Context, sortOrder: SortOrder) {
        val params = bundleOf(
            "name" to sortOrder.name
        )
        FirebaseAnalytics.getInstance(context).logEvent("sort_change", params)
    }

    fun logStationDetails(context: Context, id: Long, fuel: FuelType) {
        // Carries the same parameters as logAndroidAutoStationDetails, but under the phone-side
        // event name.
        val params = bundleOf(
            "id" to id.toString(),
            "fuel" to fuel.name,
        )
        FirebaseAnalytics.getInstance(context).logEvent("station_details", params)
    }

    fun logStationsListCollapse(context: Context) {
        // Both list toggles share the stations_list event through logStationsListEvent and differ
        // only in the event parameter.
        logStationsListEvent(context, "collapse")
    }

    fun logStationsListExpand(context: Context) {
        logStationsListEvent(context, "expand")
    }

    fun logSubscriptions(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("subscriptions", null)
    }

    fun logAbout(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("about", null)
    }


    /**
     * Builds the shared permission event: source is "main" or "onboarding" and result is "grant"
     * or "deny", as passed by the four public wrappers.
     */
    private fun logPermission(context: Context, source: String, result: String) {
        val params = bundleOf(
            "source" to source,
            "result" to result,
        )
        FirebaseAnalytics.getInstance(context).logEvent("permission", params)
    }

    /**
     * Logs one stations_list event whose event parameter holds the caller's action, here "expand"
     * or "collapse".
     */
    private fun logStationsListEvent(context: Context, event: String) {
        val params = bundleOf(
            "event" to event,
        )
        FirebaseAnalytics.getInstance(context).logEvent("stations_list", params)
    }

}
