/*
 * Shared base for the app's widget providers that puts every update behind a subscription check.
 * onUpdate asks the subscriptions repository whether the user is ad-free. If so, it calls the
 * subclass updateWidget for each id; if not, it binds a paywall that opens the subscriptions
 * screen. Refresh requests travel as a private action broadcast to each concrete provider class,
 * and onReceive turns that into an onUpdate for all widget ids of the class. RemoteViews go out
 * through the injected AppWidgetUpdater, and background work runs in a MainScope owned by each
 * provider instance.
 */
package fr.sylelin.android.appwidget

import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.res.AppModule
import appwidget.station.AppWidgetUpdater
import di.DependencyHolder
import di.required
import di.inject
import fr.sylelin.android.SylelinApplication
import fr.sylelin.android.MainActivity
import fr.sylelin.android.R
import fr.sylelin.android.appwidget.bookmarks.BookmarksWidgetProvider
import fr.sylelin.android.appwidget.large.LargeWidgetProvider
import fr.sylelin.android.appwidget.tiny.TinyWidgetProvider
import app.core.SubscriptionsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import logging.Logger
import app.util.PendingIntents
import app.util.execute
import kotlin.reflect.KClass

internal abstract class BaseWidgetProvider : AppWidgetProvider(), DependencyHolder<AppModule> {

    /**
     * Runs on the main thread. Once cancelled in onDisabled, this scope starts no new coroutines.
     */
    protected val scope: CoroutineScope = MainScope()

    private val subscriptionsRepository: SubscriptionsRepository by required { subscriptionsRepository }

    private val appWidgetUpdater: AppWidgetUpdater by required { appWidgetUpdater }

    init {
        // Injects before the log line below, because that line reads the subscriptionsRepository
        // delegate during construction.
        inject(SylelinApplication.getContainer())

        Logger.info("init subscriptionsRepository=$subscriptionsRepository")
    }

    abstract fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int)

    /**
     * Tapping the paywall opens the subscriptions screen; subclasses may override this to show a
     * different paywall.
     */
    open fun bindPaywall(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Logger.debug("bindPaywall appWidgetId=$appWidgetId")

        val views = RemoteViews(context.packageName, R.layout.appwidget_paywall)

        views.setOnClickPendingIntent(
            android.R.id.background,
            PendingIntents.getActivity(context, 0, MainActivity.subscriptionsIntent(context), FLAG_UPDATE_CURRENT)
        )

        updateAppWidget(appWidgetManager, appWidgetId, views)
    }

    protected fun createUpdateIntent(context: Context): Intent {
        // An explicit intent to the runtime subclass, so only the provider that built it receives
        // the broadcast.
        return Intent(context, javaClass).setAction(ACTION_WIDGET_UPDATE)
    }

    /**
     * The providers' layout changes go through here to the injected updater.
     */
    protected fun updateAppWidget(appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        Logger.debug("updateAppWidget appWidgetId=$appWidgetId")

        appWidgetUpdater.update(appWidgetManager, appWidgetId, views)
    }

    private fun bindPaywalls(appWidgetIds: IntArray, context: Context, appWidgetManager: AppWidgetManager) {
        Logger.debug("bindPaywalls")

        for (appWidgetId in appWidgetIds) {
            bindPaywall(context, appWidgetManager, appWidgetId)
        }
    }

    private fun bindWidgets(appWidgetIds: IntArray, context: Context, appWidgetManager: AppWidgetManager) {
        Logger.debug("bindWidgets ${appWidgetIds.contentToString()}")

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Reruns the full onUpdate path, subscription check included, for every placed widget of the
     * given class. With no placed widgets nothing happens.
     */
    private fun <T : AppWidgetProvider> updateWidgetsOfType(context: Context, widgetProviderClass: KClass<T>) {
        Logger.debug("updateWidgets $widgetProviderClass")

        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetProviderClass.java))

        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Logger.debug("onAppWidgetOptionsChanged appWidgetId=$appWidgetId newOptions=$newOptions")
    }

    override fun onDisabled(context: Context) {
        Logger.info("onDisabled")
        // Cancels this instance's pending work before stopping the repository and before the
        // framework's own handling.
        scope.cancel()
        subscriptionsRepository.onStop()
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Logger.info("onEnabled")

        // Called when the first widget of this provider is placed.
        subscriptionsRepository.onStart(context) // TODO : Disconnect ?
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        Logger.info("onReceive $intent")

        // Standard widget actions are already dispatched by super.onReceive; only the private
        // update action is handled here.
        when (intent.action) {
            ACTION_WIDGET_UPDATE -> {
                // javaClass.kotlin is the concrete subclass, so only that provider's widgets
                // refresh.
                updateWidgetsOfType(context, javaClass.kotlin)
            }
            else -> {}
        }
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Logger.info("onRestored ${oldWidgetIds.contentToString()} → ${newWidgetIds.contentToString()}")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Logger.info("onUpdate ${appWidgetIds.contentToString()}")

        // Connects before isAdFree runs in the scope below.
        subscriptionsRepository.onStart(context)

        // Pro users get their widgets, everyone else (or any failure) gets the paywall
        scope.execute(
            {
                subscriptionsRepository.isAdFree()
            },
            { isPro ->
                Logger.debug("isPro $isPro")
                // Only a true result binds the real widgets.
                if (isPro) {
                    bindWidgets(appWidgetIds, context, appWidgetManager)
                } else {
                    bindPaywalls(appWidgetIds, context, appWidgetManager)
                }
            },
            { e ->
                FirebaseCrashlytics.getInstance().recordException(e)
                // A failed check shows the paywall rather than the station layouts.
                bindPaywalls(appWidgetIds, context, appWidgetManager)
            }
        )
    }

    companion object {

        /**
         * Sent by createUpdateIntent and requestUpdate.
         */
        private const val ACTION_WIDGET_UPDATE = "fr.sylelin.android.appwidget.WidgetProvider.ACTION_WIDGET_UPDATE"

        /**
         * Broadcasts the update action once to each of the three provider classes. Each provider
         * then reruns onUpdate for its placed widgets, or does nothing when it has none.
         */
        fun requestUpdate(context: Context) {
            Logger.info("requestUpdate")

            val widgetProviderClasses: List<Class<*>> = listOf(
                TinyWidgetProvider::class.java,
                LargeWidgetProvider::class.java,
                BookmarksWidgetProvider::class.java
            )

            for (widgetProviderClass in widgetProviderClasses) {
                Logger.warn("> sendBroadcast $widgetProviderClass")

                // Explicit component intents, so each broadcast reaches only the named provider.
                context.sendBroadcast(
                    Intent(context, widgetProviderClass)
                        .setAction(ACTION_WIDGET_UPDATE)
                )
            }
        }
    }
}
