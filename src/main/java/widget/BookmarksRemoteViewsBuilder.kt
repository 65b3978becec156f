package widget

import android.content.Context
import android.widget.RemoteViews
import fr.sylelin.android.R

/** The bookmarks widget's views: its fuel header, its list and the error and loading states. */
class BookmarksRemoteViewsBuilder(context: Context) : RemoteViews(context.packageName, R.layout.appwidget_bookmarks)
