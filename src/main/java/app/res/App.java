/*
 * Runs process-wide startup work once, in order. It tags crash and analytics reports with a user
 * token and applies dynamic colors to activities. It registers notification channels where the
 * platform supports them and installs three Timber trees. It then prepares the default car and the
 * widgets.
 */
package app.res;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.google.android.material.color.DynamicColors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.network.UserTokenProvider;

import app.cars.CarManager;

import app.core.CrashlyticsTree;
import app.core.FileLogTree;
import app.core.FuelLogTree;

import fr.sylelin.android.appwidget.BaseWidgetProvider;
import fr.sylelin.android.appwidget.WidgetRepositoryObserver;

import notifications.PricesChannel;

import timber.log.Timber;

public abstract class App extends Application {

    private void initCrashReporting() {
        // The same token becomes the user id for both Crashlytics and Analytics, so reports from
        // the two can be matched.
        String deviceId = new UserTokenProvider().getUserToken(this);
        FirebaseCrashlytics.getInstance().setUserId(deviceId);
        FirebaseAnalytics.getInstance(this).setUserId(deviceId);
    }

    @Override public void onCreate() {
        super.onCreate();
        initCrashReporting();

        DynamicColors.applyToActivitiesIfAvailable(this);

        // Create notifications channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so on older versions the call is
            // skipped.
            PricesChannel.INSTANCE.registerChannels(this);
        }

        // Install log trees; the file tree writes every priority from VERBOSE up
        Timber.plant(new FileLogTree(this, Log.VERBOSE));
        Timber.plant(new FuelLogTree());
        Timber.plant(new CrashlyticsTree());

        // These run after the trees are planted, so Timber logging from them reaches every tree.
        new CarManager().ensureDefaultCar(this);
        new WidgetRepositoryObserver(this);
        BaseWidgetProvider.Companion.requestUpdate(this);
    }

}
