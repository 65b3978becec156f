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
import kotlin.jvm.internal.DefaultConstructorMarker;

import widget.BookmarksRemoteViewsBuilder;

import app.util.PendingIntents;

import timber.log.Timber;

/**
 * Bookmarks widget: a list filled by BookmarksRemoteViewsService. Tapping the fuel name or the
 * sort menu opens a picker dialog for this widget.
 */
public final class BookmarksWidgetProvider extends BaseWidgetProvider {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private static final String APPWIDGET_REFRESH = "BookmarksWidgetProvider.APPWIDGET_REFRESH";

    // 268468224 = FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, 134217728 = FLAG_UPDATE_CURRENT
    private final PendingIntent buildActivityIntent(Intent intent, Context context, int i) {
        // The widget id is the request code, so each widget keeps its own pending intent. Another
        // widget's intent does not overwrite it.
        return PendingIntents.getActivity(context, i, intent.addFlags(268468224), 134217728);
    }

    private final PendingIntent buildTemplateIntent(Intent intent, Context context, int i) {
        // Mutable because each list row merges its own fill-in intent into this template when
        // tapped.
        return PendingIntents.getMutableActivity(context, i, intent, 134217728);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int i) {
        int i2 = i;
        Timber.d("bindWidget appWidgetId=" + i2);
        PendingIntent buildActivityIntent = buildActivityIntent(FuelBookmarksPickerActivity.companion.createIntent(context, i2), context, i2);
        PendingIntent buildActivityIntent2 = buildActivityIntent(SortBookmarksPickerActivity.companion.createIntent(context, i2), context, i2);
        RemoteViews remoteViews = new BookmarksRemoteViewsBuilder(context);
        Intent intent = new Intent(context, BookmarksRemoteViewsService.class);
        intent.putExtra("appWidgetId", i2);
        // a unique data URI keeps the intents of different widgets apart
        intent.setData(Uri.parse(intent.toUri(1)));
        remoteViews.setRemoteAdapter(android.R.id.list, intent);
        Intent intent2 = new Intent(context, MainActivity.class);
        intent2.setData(Uri.parse(intent2.toUri(1)));
        remoteViews.setPendingIntentTemplate(android.R.id.list, buildTemplateIntent(intent2, context, i2));
        remoteViews.setEmptyView(android.R.id.list, android.R.id.empty);
        remoteViews.setOnClickPendingIntent(R.id.fuel_name, buildActivityIntent);
        remoteViews.setOnClickPendingIntent(R.id.menu_sort, buildActivityIntent2);
        // Makes the list reload its rows from the factory, so a changed fuel or sort order shows
        // up.
        appWidgetManager.notifyAppWidgetViewDataChanged(i2, android.R.id.list);
        updateAppWidget(appWidgetManager, i2, remoteViews);
    }

    public BookmarksWidgetProvider() {
        Timber.i("init BookmarksWidgetProvider");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calls super first so the base class still handles the standard widget broadcasts.
        super.onReceive(context, intent);
        String action = intent.getAction();
        BaseBundle extras = intent.getExtras();
        Set<String> keys;
        // Logs the action and extra keys. With no extras bundle it logs null.
        Timber.d("onReceive " + action + " " + ((extras != null && (keys = extras.keySet()) != null) ? CollectionsKt.joinToString(keys, ", ", "", "", -1, "...", null) : null));
        String action2 = intent.getAction();
        // A refresh only reloads list data and does not rebuild the views. A missing appWidgetId
        // extra falls back to id 0.
        if (APPWIDGET_REFRESH.equals(action2)) {
            int intExtra = intent.getIntExtra("appWidgetId", 0);
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(intExtra, android.R.id.list);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static PendingIntent createRefreshIntent(Context context, int i) {
            Intent intent = new Intent(context, BookmarksWidgetProvider.class);
            // The explicit component plus this action is what onReceive matches on.
            intent.setAction(BookmarksWidgetProvider.APPWIDGET_REFRESH);
            intent.putExtra("appWidgetId", i);
            // The widget id as the request code keeps one refresh intent, with its own id, per widget.
            return PendingIntents.getBroadcast(context, i, intent, 134217728);
        }
    }
}
