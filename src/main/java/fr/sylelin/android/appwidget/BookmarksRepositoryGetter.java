package fr.sylelin.android.appwidget;

import app.res.AppModule;

import kb.l_2;

import collections.m_2;

import stations.BookmarksRepository;

final class BookmarksRepositoryGetter extends m_2<BookmarksRepository> implements l_2<AppModule, BookmarksRepository> {
    /**
     * Holds no state, so one shared instance serves every lookup.
     */
    public static final BookmarksRepositoryGetter INSTANCE = new BookmarksRepositoryGetter();

    BookmarksRepositoryGetter() {
        super(1);
    }

    @Override
    public final BookmarksRepository h(AppModule required) {
        lb.l_2.h(required, "$this$required");
        return required.getBookmarksRepository();
    }
}
