/*
 * Builds and refreshes the bookmarks widget. updateWidget wires up a RemoteViews whose list rows
 * come from BookmarksRemoteViewsService. The rows open MainActivity through one shared template
 * intent, and the fuel name and sort menu open the two picker activities for that widget. A
 * broadcast made by Companion.createRefreshIntent comes back through onReceive. onReceive then
 * marks that widget's list data as changed, so its factory reloads the rows.
 */
package fr.sylelin.android.appwidget.bookmarks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.widget.RemoteViews;

import fr.sylelin.android.MainActivity;
import fr.sylelin.android.R;
import fr.sylelin.android.appwidget.BaseWidgetProvider;

import java.util.Set;

import kotlin.collections.CollectionsKt;

import widget.BookmarksRemoteViewsBuilder;

import app.util.PendingIntents;

import timber.log.Timber;

public final class BookmarksWidgetProvider extends BaseWidgetProvider {
    public static final Companion Companion = new Companion();
    /**
     * Action that marks a refresh broadcast; onReceive matches it with equals and ignores other
     * actions.
     */
    private static final String APPWIDGET_REFRESH = "BookmarksWidgetProvider.APPWIDGET_REFRESH";

    /**
     * Starts the activity in a new task and clears any task it had. The widget id is the request
     * code, and FLAG_UPDATE_CURRENT swaps in the new extras when a matching pending intent already
     * exists.
     */
    private final PendingIntent buildActivityIntent(Intent intent, Context context, int appWidgetId) {
        return PendingIntents.getActivity(context, appWidgetId, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The template is mutable because each row's fill-in intent is merged into it when the row is
     * clicked.
     */
    private final PendingIntent buildTemplateIntent(Intent intent, Context context, int appWidgetId) {
        return PendingIntents.getMutableActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Timber.d("bindWidget appWidgetId=" + appWidgetId);
        PendingIntent fuelPickerIntent = buildActivityIntent(FuelBookmarksPickerActivity.companion.createIntent(context, appWidgetId), context, appWidgetId);
        PendingIntent sortPickerIntent = buildActivityIntent(SortBookmarksPickerActivity.companion.createIntent(context, appWidgetId), context, appWidgetId);
        RemoteViews remoteViews = new BookmarksRemoteViewsBuilder(context);
        Intent intent = new Intent(context, BookmarksRemoteViewsService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // a unique data URI keeps the intents of different widgets apart
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Passes the widget's service intent to the list, so each widget gets its own factory with
        // its own id.
        remoteViews.setRemoteAdapter(android.R.id.list, intent);
        Intent templateIntent = new Intent(context, MainActivity.class);
        // The template gets its own data URI, built from the intent itself, like the service
        // intent above.
        templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setPendingIntentTemplate(android.R.id.list, buildTemplateIntent(templateIntent, context, appWidgetId));
        // The list shows the empty view when the adapter has no rows.
        remoteViews.setEmptyView(android.R.id.list, android.R.id.empty);
        remoteViews.setOnClickPendingIntent(R.id.fuel_name, fuelPickerIntent);
        remoteViews.setOnClickPendingIntent(R.id.menu_sort, sortPickerIntent);
        // Reloads the list data as well as the layout, so a newly saved fuel or sort order shows
        // in the rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
        updateAppWidget(appWidgetManager, appWidgetId, remoteViews);
    }

    public BookmarksWidgetProvider() {
        Timber.i("init BookmarksWidgetProvider");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        BaseBundle extras = intent.getExtras();
        Set<String> keys;
        // Logs the action and the extra keys joined by ", ", or null when there are no extras.
        Timber.d("onReceive " + action + " " + ((extras != null && (keys = extras.keySet()) != null) ? CollectionsKt.joinToString(keys, ", ", "", "", -1, "...", null) : null));
        if (APPWIDGET_REFRESH.equals(action)) {
            // A missing widget id reads as 0.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the broadcast that onReceive turns into a list reload for this widget.
         */
        public static PendingIntent createRefreshIntent(Context context, int appWidgetId) {
            Intent intent = new Intent(context, BookmarksWidgetProvider.class);
            intent.setAction(BookmarksWidgetProvider.APPWIDGET_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as the request code keeps one refresh intent, with its own id, per widget.
            return PendingIntents.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
