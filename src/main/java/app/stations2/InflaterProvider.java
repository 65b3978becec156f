package app.stations2;

import android.content.Context;
import android.view.LayoutInflater;

import kb.a_2;

import collections.m_2;

/**
 * Builds the adapter's LayoutInflater from the stored context each time b() is called.
 */
final class InflaterProvider extends m_2<LayoutInflater> implements a_2<LayoutInflater> {

    final Context context;

    InflaterProvider(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final LayoutInflater b() {
        return LayoutInflater.from(context);
    }
}
