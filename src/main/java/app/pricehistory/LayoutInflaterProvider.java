package app.pricehistory;

import android.content.Context;
import android.view.LayoutInflater;

import collections.m_2;

/**
 * Supplies PriceAdapter's LayoutInflater on demand from the given context.
 */
final class LayoutInflaterProvider extends m_2<LayoutInflater> implements kb.a_2<LayoutInflater> {
	final Context context;
	LayoutInflaterProvider(Context context) {
		super(0);
		this . context = context;
	}
	@Override
	public final LayoutInflater b() {
		return LayoutInflater.from(context);
	}
}
