/*
 * Shows a two-item sort dialog, name or price, for one bookmarks widget, with its stored order
 * checked. Picking an item saves its position as the widget's sort order in WidgetPreferences,
 * runs an update of that widget through a new BookmarksWidgetProvider, and finishes. Cancelling or
 * dismissing also finishes. Companion.createIntent builds the launch intent that carries the
 * widget id.
 */
package fr.sylelin.android.appwidget.bookmarks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fr.sylelin.android.R;
import fr.sylelin.android.appwidget.BaseWidgetProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import widget.WidgetPreferences;

import timber.log.Timber;

import ui.BaseActivity;

import app.util.DialogUtils;

public final class SortBookmarksPickerActivity extends BaseActivity {
    public static final Companion companion = new Companion();
    private static final String APP_WIDGET_ID = "SortBookmarksPickerActivity.APP_WIDGET_ID";

    /**
     * which is the dialog position and is stored unchanged, so 0 means name and 1 means price, in
     * the order of the array built in onCreate.
     */
    private static final void onSortSelected(SortBookmarksPickerActivity sortBookmarksPickerActivity, int appWidgetId, DialogInterface dialogInterface, int which) {
        sortBookmarksPickerActivity.setSortOrder(appWidgetId, which);
        sortBookmarksPickerActivity.finish();
    }

    /**
     * Cancel needs no work; the dismiss listener finishes the activity.
     */
    private static final void onCancel(DialogInterface dialogInterface, int which) {
    }

    private static final void onDismiss(SortBookmarksPickerActivity sortBookmarksPickerActivity, DialogInterface dialogInterface) {
        sortBookmarksPickerActivity.finish();
    }

    /**
     * Saves first and then updates, so the rerun widget update reads the new order.
     */
    private final void setSortOrder(int appWidgetId, int sortOrder) {
        Timber.i("setSortOrder sortOrder=" + sortOrder + " appWidgetId=" + appWidgetId);
        new WidgetPreferences().saveSortOrder(this, appWidgetId, sortOrder);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        BaseWidgetProvider bookmarksWidgetProvider = new BookmarksWidgetProvider();
        bookmarksWidgetProvider.onUpdate(this, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing extra gives -1 as the widget id.
        int appWidgetId = getIntent().getIntExtra(APP_WIDGET_ID, -1);
        Integer sortOrder = new WidgetPreferences().getSortOrder(this, appWidgetId);
        // With no stored order, position 0 (name) is checked.
        int checkedOrder = sortOrder != null ? sortOrder.intValue() : 0;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this).setTitle(R.string.menu_sort)
                .setSingleChoiceItems(new String[]{getString(R.string.sort_name), getString(R.string.sort_price)}, checkedOrder, (dialogInterface, which) -> onSortSelected(this, appWidgetId, dialogInterface, which))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> onCancel(dialogInterface, which))
                .setOnDismissListener(dialogInterface -> onDismiss(this, dialogInterface));
        DialogUtils.show(dialogBuilder);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(Context context, int appWidgetId) {
            return new Intent(context, SortBookmarksPickerActivity.class).putExtra(SortBookmarksPickerActivity.APP_WIDGET_ID, appWidgetId);
        }
    }
}
