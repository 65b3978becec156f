/*
 * Inflates a card layout into this LinearLayout and keeps its title, summary and icon views, which
 * the setters write to. The title and icon come from the cardTitle and cardIcon XML attributes at
 * construction. Callers then fill the summary through setDetail and may replace the title or icon
 * later.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import fr.sylelin.android.R;

/** A card view displaying details about something, alongside with an icon. */
public final class DetailCardView extends LinearLayout {

    private final TextView titleView;
    private final TextView summaryView;
    private final ImageView iconView;

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
    }

    public void setTitle(@NonNull CharSequence title) {
        titleView.setText(title);
    }

    /** Creates a card view wrapping some details. */
    public DetailCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first, because the lookups below need the inflated children; the
        // setters use these views directly, so the layout has to provide all three platform ids.
        inflate(context, R.layout.view_detail_card, this);

        titleView = findViewById(android.R.id.title);
        summaryView = findViewById(android.R.id.summary);
        iconView = findViewById(android.R.id.icon);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DetailCardView);
        setTitle(a.getText(R.styleable.DetailCardView_cardTitle));
        // When cardIcon is absent, the id falls back to 0, which is passed on unchanged to
        // setImageResource.
        setIconResId(a.getResourceId(R.styleable.DetailCardView_cardIcon, 0));
        // The TypedArray is released only after both attributes are read; it must not be used
        // after recycle.
        a.recycle();
    }

    /** Defines the details. */
    public void setDetail(@NonNull CharSequence detail) {
        summaryView.setText(detail);
    }

    /** Defines the icon resource ID. */
    public void setIconResId(@DrawableRes int resId) {
        iconView.setImageResource(resId);
    }
}
