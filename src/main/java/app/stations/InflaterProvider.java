package app.stations;

import android.content.Context;
import android.view.LayoutInflater;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Builds the adapter's LayoutInflater from the stored context each time invoke() is called.
 */
final class InflaterProvider extends Lambda<LayoutInflater> implements Function0<LayoutInflater> {

    final Context context;

    InflaterProvider(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final LayoutInflater invoke() {
        return LayoutInflater.from(context);
    }
}
