/*
 * Card row that shows a title, an icon, and a detail line whose end drawable marks the trend of a
 * number. The constructor inflates its layout, finds the three views by the platform title,
 * summary and icon ids, then applies the cardTitle and cardIcon attributes through the public
 * setters. setDetail sets the summary text and picks a flat, up or down drawable from the sign of
 * the value.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import fr.sylelin.android.R;

public final class DeltaCardView extends LinearLayout {

    private final TextView titleView;
    private final TextView summaryView;
    private final ImageView iconView;

    public final void setTitle(CharSequence title) {
        Intrinsics.checkNotNullParameter(title, "title");
        titleView.setText(title);
    }

    public final void setIconResId(int resId) {
        iconView.setImageResource(resId);
    }

    public DeltaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");

        // The view lookups below depend on this inflation having added the layout's children
        // first.
        View.inflate(getContext(), R.layout.view_delta_card, this);

        titleView = findViewById(android.R.id.title);
        Intrinsics.checkNotNullExpressionValue(titleView, "findViewById(...)");
        summaryView = findViewById(android.R.id.summary);
        Intrinsics.checkNotNullExpressionValue(summaryView, "findViewById(...)");
        iconView = findViewById(android.R.id.icon);
        Intrinsics.checkNotNullExpressionValue(iconView, "findViewById(...)");

        TypedArray attributesArray = getContext().obtainStyledAttributes(attrs, R.styleable.DeltaCardView, 0, 0);
        CharSequence textValue = attributesArray.getText(R.styleable.DeltaCardView_cardTitle);
        // getText returns null when cardTitle is missing, and this check then throws, so every use
        // of the view must set a title.
        Intrinsics.checkNotNullExpressionValue(textValue, "getText(...)");
        setTitle(textValue);
        // Defaults to 0 when cardIcon is absent, which leaves the icon without an image.
        int iconResId = attributesArray.getResourceId(R.styleable.DeltaCardView_cardIcon, 0);
        setIconResId(iconResId);
        attributesArray.recycle();
    }

    public final void setDetail(CharSequence detail, double value) {
        Intrinsics.checkNotNullParameter(detail, "detail");
        summaryView.setText(detail);
        // Trend icon follows the sign of the value
        int priceIconResId = value == 0 ? R.drawable.ic_price_flat : value > 0 ? R.drawable.ic_price_up : R.drawable.ic_price_down;
        // The drawable goes in the end slot, so it follows layout direction and sits on the left
        // in right-to-left locales.
        summaryView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, priceIconResId, 0);
    }
}
