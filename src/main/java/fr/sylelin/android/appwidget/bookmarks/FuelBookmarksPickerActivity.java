/*
 * Shows a single-choice dialog of fuel types for one bookmarks widget, with the fuel stored for it
 * preselected. Picking a fuel saves it in WidgetPreferences under the widget id, then runs an
 * update of that widget through a new BookmarksWidgetProvider and finishes. Cancelling or
 * dismissing the dialog also finishes the activity. Companion.createIntent builds the launch
 * intent and puts the widget id under the extra key that onCreate reads.
 */
package fr.sylelin.android.appwidget.bookmarks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fr.sylelin.android.R;
import fr.sylelin.android.appwidget.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.collections.CollectionsKt;

import widget.WidgetPreferences;

import app.station.FuelType;

import ui.BaseActivity;

import app.util.DialogUtils;

import timber.log.Timber;

public final class FuelBookmarksPickerActivity extends BaseActivity {
    public static final Companion companion = new Companion();
    private static final String APP_WIDGET_ID = "FuelBookmarksPickerActivity.APP_WIDGET_ID";

    /**
     * The chosen fuel is saved before finish(), so it is stored even though the activity is
     * closing.
     */
    private static final void onFuelSelected(FuelBookmarksPickerActivity fuelBookmarksPickerActivity, int appWidgetId, List list, DialogInterface dialogInterface, int which) {
        // which indexes fuelsList, in the same order as the names shown in the dialog.
        fuelBookmarksPickerActivity.setFuel(appWidgetId, (FuelType) list.get(which));
        fuelBookmarksPickerActivity.finish();
    }

    /**
     * Cancel needs no work of its own, because closing the dialog fires the dismiss listener,
     * which finishes.
     */
    private static final void onCancel(DialogInterface dialogInterface, int which) {
    }

    /**
     * Every dismissal finishes the activity, including the one that follows a pick.
     */
    private static final void onDismiss(FuelBookmarksPickerActivity fuelBookmarksPickerActivity, DialogInterface dialogInterface) {
        fuelBookmarksPickerActivity.finish();
    }

    /**
     * Calls onUpdate directly on a new provider for just this widget, so the new fuel shows at
     * once.
     */
    private final void setFuel(int appWidgetId, FuelType fuelType) {
        Timber.i("setFuel fuel=" + fuelType + " appWidgetId=" + appWidgetId);
        new WidgetPreferences().setFuelType(this, appWidgetId, fuelType);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        BaseWidgetProvider bookmarksWidgetProvider = new BookmarksWidgetProvider();
        bookmarksWidgetProvider.onUpdate(this, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing extra gives -1, and that value is used as the widget id.
        int appWidgetId = getIntent().getIntExtra(APP_WIDGET_ID, -1);
        FuelType fuel = new WidgetPreferences().getFuelType(this, appWidgetId);
        // With no stored fuel, B7 is preselected.
        if (fuel == null) {
            fuel = FuelType.B7;
        }
        // UNKNOWN is left out, so dialog positions index this list and not FuelType.values().
        List fuelsList = new ArrayList();
        for (FuelType fuelType : FuelType.values()) {
            if (fuelType != FuelType.UNKNOWN) {
                fuelsList.add(fuelType);
            }
        }
        // Names are added in list order, so position n in the dialog names fuelsList.get(n); the
        // size hint only sets capacity.
        Collection fuelNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(fuelsList, 10));
        Iterator it = fuelsList.iterator();
        while (it.hasNext()) {
            fuelNames.add(getString(((FuelType) it.next()).getNameRes()));
        }
        // indexOf gives -1 for a fuel not in the list, such as UNKNOWN, which leaves no item
        // checked.
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this).setTitle(R.string.fuel)
                .setSingleChoiceItems((CharSequence[]) fuelNames.toArray(new String[0]), fuelsList.indexOf(fuel), (dialogInterface, which) -> onFuelSelected(this, appWidgetId, fuelsList, dialogInterface, which))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> onCancel(dialogInterface, which))
                .setOnDismissListener(dialogInterface -> onDismiss(this, dialogInterface));
        DialogUtils.show(dialogBuilder);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the id under this class's own extra key, which onCreate reads back.
         */
        public final Intent createIntent(Context context, int appWidgetId) {
            return new Intent(context, FuelBookmarksPickerActivity.class).putExtra(FuelBookmarksPickerActivity.APP_WIDGET_ID, appWidgetId);
        }
    }
}
