package fr.sylelin.android.appwidget;

import android.content.Context;

import stations.BookmarksRepository;

public final class BookmarksListener implements BookmarksRepository.Listener {
    final Context context;

    BookmarksListener(Context context) {
        this.context = context;
    }

    @Override
    public void onBookmarksChanged() {
        dd.a_2.a.h("onBookmarksChanged");
        BaseWidgetProvider.Companion.refreshWidgets(this.context);
    }
}
