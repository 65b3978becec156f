/*
 * A clickable, checkable row that pairs a radio button with title, primary text, price and hint
 * text views inflated from a layout. The checked state lives in a field and is mirrored into the
 * inner RadioButton. A click runs performClick, then toggle, then setChecked, which notifies the
 * single widget listener only on a real change and refreshes the drawable state.
 * onCreateDrawableState then adds state_checked to that state.
 */
package fr.sylelin.android.subscriptions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.sylelin.android.R;

public final class MultilinesRadioButton extends ConstraintLayout implements Checkable {

    public interface OnCheckedChangeWidgetListener {
        void onCheckedChanged(MultilinesRadioButton buttonView, boolean isChecked);
    }

    // CHECKED_STATE_SET with state checked
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * Own checked state; it is assigned before comparing with the inner radio button, so it is
     * updated even when setChecked returns early.
     */
    private boolean checked;
    private final RadioButton radioButton;
    private final TextView titleView;
    private final TextView primaryView;
    private final TextView priceView;
    private final TextView hintView;
    private MultilinesRadioButton.OnCheckedChangeWidgetListener checkedChangeWidgetListener;

    /*
     * Sets the text of a TextView and shows it, or hides it for a null text.
     */
    private void setTextOrHide(TextView view, CharSequence text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
    public MultilinesRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Inflates the row's layout into this view; the lookups below expect it to contain
        // children with the framework ids checkbox, title, text1, text2 and hint.
        View.inflate(context, R.layout.view_multiline_radio_button, this);
        this.radioButton = this.findViewById(android.R.id.checkbox);
        this.titleView = this.findViewById(android.R.id.title);
        this.primaryView = this.findViewById(android.R.id.text1);
        this.priceView = this.findViewById(android.R.id.text2);
        this.hintView = this.findViewById(android.R.id.hint);
        // Lets the whole row receive clicks so that performClick runs.
        this.setClickable(true);
        TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.MultilinesRadioButton,
                0,
                0);
        // The title is set even when its attribute is missing, while the primary and price texts
        // are hidden when absent; the hint view is never set from attributes.
        titleView.setText(styledAttributes.getText(R.styleable.MultilinesRadioButton_radioTitle));
        CharSequence textValue = styledAttributes.getText(R.styleable.MultilinesRadioButton_radioPrimaryText);
        setTextOrHide(primaryView, textValue);
        CharSequence priceTextValue = styledAttributes.getText(R.styleable.MultilinesRadioButton_radioPriceText);
        setTextOrHide(priceView, priceTextValue);
        this.setChecked(styledAttributes.getBoolean(R.styleable.MultilinesRadioButton_radioChecked, false));
        styledAttributes.recycle();
    }

    @Override
    protected void drawableStateChanged()  {
        super.drawableStateChanged();
        this.invalidate();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)  {
        // Reserves one extra slot so state_checked can be merged in, letting state-list drawables
        // show the selection.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public boolean performClick()  {
        // Toggles before calling super so click listeners already see the new state; super plays
        // the click sound when it runs a listener, so the sound is played here only when super
        // returned false.
        this.toggle();
        boolean result = super.performClick();
        if (!result) {
            this.playSoundEffect(SoundEffectConstants.CLICK);
        }

        return result;
    }

    public final void setActiveHintVisible(boolean isVisible) {
        this.hintView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Compares against the inner RadioButton rather than the field, so setting the same value
        // again returns without notifying the listener or refreshing the drawable state.
        boolean isChecked = this.radioButton.isChecked();
        if (isChecked == checked)
            return;

        this.radioButton.setChecked(checked);
        MultilinesRadioButton.OnCheckedChangeWidgetListener listener = this.checkedChangeWidgetListener;
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }

        this.refreshDrawableState();
    }

    public final void setOnCheckedChangeWidgetListener(
            final MultilinesRadioButton.OnCheckedChangeWidgetListener listener) {
        this.checkedChangeWidgetListener = listener;
    }

    public final void setPrice(final CharSequence text) {
        setTextOrHide(priceView, text);
    }

    @Override
    public void toggle() {
        // Only ever checks: clicking a checked row leaves it checked, as with a radio button, and
        // unchecking must go through setChecked(false).
        if (!this.isChecked()) {
            this.setChecked(!this.isChecked());
        }
    }
}
