/*
 * Card that inflates the search bar layout into itself and keeps references to its toolbar and
 * progress indicator. setLoading shows or hides the indicator and logs each call. Both views must
 * be present in the layout, because the constructor's null checks throw if either is missing.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import fr.sylelin.android.R;

public final class DefaultBarView extends MaterialCardView {
    public DefaultBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        // With this card as the root, the inflated views are added as the card's children.
        View.inflate(context, R.layout.view_search_bar, this);
        toolbar = findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "findViewById(...)");
        progressIndicator = findViewById(android.R.id.progress);
        Intrinsics.checkNotNullExpressionValue(progressIndicator, "findViewById(...)");
    }

    private LinearProgressIndicator progressIndicator;
    private Toolbar toolbar;

    public final void setLoading(boolean loading) {
        Logger.instance.info("setLoading " + loading);
        // Each call is passed straight to the indicator, so repeated calls with the same value
        // simply show or hide it again.
        if (loading) {
            progressIndicator.show();
        } else {
            progressIndicator.hide();
        }
    }
}
