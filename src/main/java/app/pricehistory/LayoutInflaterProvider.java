/*
 * Supplies a LayoutInflater for the held context as a Kotlin no-argument function, so a lazy
 * holder can create the inflater on first use.
 */
package app.pricehistory;

import android.content.Context;
import android.view.LayoutInflater;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LayoutInflaterProvider extends Lambda<LayoutInflater> implements Function0<LayoutInflater> {
	final Context context;
	LayoutInflaterProvider(Context context) {
		super(0);
		this . context = context;
	}
	@Override
	public final LayoutInflater invoke() {
		return LayoutInflater.from(context);
	}
}
