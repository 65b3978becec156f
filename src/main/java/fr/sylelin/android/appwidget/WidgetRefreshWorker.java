/*
 * Schedules and runs a deferred refresh of the widgets through WorkManager. enqueue submits a
 * one-time request under a fixed unique name; when it runs, doWork only asks the widget providers
 * to update and reports success.
 */
package fr.sylelin.android.appwidget;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.CoroutineWorker;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class WidgetRefreshWorker extends CoroutineWorker {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void enqueue(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Timber.i("enqueue");
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class).setInitialDelay(10L, TimeUnit.SECONDS).setConstraints(constraints).build();
            // KEEP leaves an already pending or running request of this name in place and drops
            // the new one, so calls within the 10-second delay collapse into one refresh; the
            // connected-network constraint can delay it further.
            WorkManager.getInstance(context).enqueueUniqueWork("WidgetRefreshWorker", ExistingWorkPolicy.KEEP, workRequest);
        }
    }

    /** The form Kotlin callers use. */
    public static void enqueue(Context context) {
        Companion.enqueue(context);
    }

    public WidgetRefreshWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(params, "params");
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        BaseWidgetProvider.Companion.requestUpdate(getApplicationContext());
        ListenableWorker.Result result = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(result, "success(...)");
        return result;
    }
}
