/*
 * Gives the bookmarks list widget a BookmarksRemoteViewsFactory, built from the application
 * context and the intent that bound the service, which carries the widget id.
 */
package fr.sylelin.android.appwidget.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class BookmarksRemoteViewsService extends RemoteViewsService {
    @Override
    public BookmarksRemoteViewsFactory onGetViewFactory(Intent intent) {
        Context applicationContext = getApplicationContext();
        return new BookmarksRemoteViewsFactory(applicationContext, intent);
    }
}
