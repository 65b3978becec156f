/*
 * Stand-in for MPAndroidChart (a chart renderer, not served here): a chart part that can be switched off.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** Its typeface and text colour are kept only: no text is drawn. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;
    private int textColor = 0xFF000000;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
