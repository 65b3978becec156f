package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;

import fr.sylelin.android.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A view to display error messages.
 */
public final class ErrorView extends LinearLayout {

    private final ErrorMessageTextView messageView;
    private final Button retryButton;

    /** Change the text of the retry-button. */
    public void setButtonText(@StringRes int buttonText) {
        retryButton.setText(buttonText);
    }

    /** Change the illustration above the error message. */
    public void setDrawable(@DrawableRes int illustration) {
        // 0 in the other slots means no drawable there, so any existing side drawables are
        // removed.
        messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, illustration, 0, 0);
    }

    /** Change the title and message below the icon. */
    public void setText(@StringRes int text) {
        messageView.setText(text);
    }

    /** Change the callback being called when clicked on the retry button; the button is hidden without one. */
    public void setOnRetryClickListener(@Nullable Function1<? super View, Unit> listener) {
        // A null listener clears any previous one instead of wrapping null.
        retryButton.setOnClickListener((listener != null ? view -> listener.invoke(view) : null));
        retryButton.setVisibility((listener == null) ? GONE : VISIBLE);
    }

    /** Creates an error view displaying a message and button to retry a failed action. Don't forget to
     * {@link #setOnRetryClickListener(Function1) set the callback}. */
    public ErrorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        inflate(context, R.layout.view_error, this);
        // Fails immediately if the layout lacks these IDs, rather than leaving null fields.
        messageView = ViewCompat.requireViewById(this, R.id.error_message);
        retryButton = ViewCompat.requireViewById(this, R.id.error_button);

        // Each attribute overrides the layout's content only when present.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ErrorView);

        String errorMessage = a.getString(R.styleable.ErrorView_errorMessage);
        if (errorMessage != null) {
            messageView.setText(errorMessage);
        }

        String buttonText = a.getString(R.styleable.ErrorView_errorButtonText);
        if (buttonText != null) {
            retryButton.setText(buttonText);
        }

        Drawable errorIcon = a.getDrawable(R.styleable.ErrorView_errorIcon);
        if (errorIcon != null) {
            // The top slot places the icon above the message and clears any start, end or bottom
            // drawables.
            messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, errorIcon, null, null);
        }

        a.recycle();

        // Hides the retry button until a listener is set.
        setOnRetryClickListener(null);
    }
}
