/*
 * Stateless one-argument function, shared as INSTANCE, that picks the bookmarks repository out of
 * an AppModule; the widget observer passes it to DependencyDelegates.required.
 */
package fr.sylelin.android.appwidget;

import app.res.AppModule;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import stations.BookmarksRepository;

final class BookmarksRepositoryGetter extends Lambda<BookmarksRepository> implements Function1<AppModule, BookmarksRepository> {
    public static final BookmarksRepositoryGetter INSTANCE = new BookmarksRepositoryGetter();

    BookmarksRepositoryGetter() {
        super(1);
    }

    @Override
    public final BookmarksRepository invoke(AppModule required) {
        // Fails fast with a null-parameter error if no module is supplied.
        Intrinsics.checkNotNullParameter(required, "$this$required");
        return required.getBookmarksRepository();
    }
}
