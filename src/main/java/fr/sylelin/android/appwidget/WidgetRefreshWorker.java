package fr.sylelin.android.appwidget;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import bb.d_2;

import java.util.concurrent.TimeUnit;

import collections.g_2;
import collections.l_2;

import u1.f_2;
import u1.n_2;
import u1.p_2;
import u1.y_2;

public final class WidgetRefreshWorker extends CoroutineWorker {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(g_2 defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final void enqueue(Context context) {
            l_2.h(context, "context");
            dd.a_2.a.h("enqueue");
            // The work may run only while a connected network is available.
            u1.d_2 constraints = new u1.d_2.a_2().b(n_2.CONNECTED).a();
            // Waits at least 10 seconds before the first attempt.
            p_2 workRequest = new p_2.a_2(WidgetRefreshWorker.class).k(10L, TimeUnit.SECONDS).i(constraints).b();
            // With KEEP, if work named "WidgetRefreshWorker" already exists, this request is
            // dropped instead of replacing it.
            y_2.h(context).g("WidgetRefreshWorker", f_2.KEEP, workRequest);
        }
    }

    public WidgetRefreshWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        l_2.h(appContext, "appContext");
        l_2.h(params, "params");
    }

    @Override
    public Object doWork(d_2<? super ListenableWorker.Result> continuation) {
        BaseWidgetProvider.Companion.refreshWidgets(getApplicationContext());
        ListenableWorker.Result result = ListenableWorker.Result.success();
        l_2.g(result, "success(...)");
        return result;
    }
}
