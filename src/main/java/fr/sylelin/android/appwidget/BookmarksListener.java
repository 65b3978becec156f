/*
 * Bookmark-change callback that logs the event and asks the widget providers to refresh, using the
 * Context it was built with.
 */
package fr.sylelin.android.appwidget;

import android.content.Context;

import timber.log.Timber;

import stations.BookmarksRepository;

public final class BookmarksListener implements BookmarksRepository.Listener {
    final Context context;

    BookmarksListener(Context context) {
        this.context = context;
    }

    @Override
    public void onBookmarksChanged() {
        Timber.i("onBookmarksChanged");
        BaseWidgetProvider.Companion.requestUpdate(this.context);
    }
}
