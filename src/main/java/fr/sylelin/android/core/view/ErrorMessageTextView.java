package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import fr.sylelin.android.R;

/** A text view displaying error messages with title and message. */
public final class ErrorMessageTextView extends AppCompatTextView {

    private int titleAppearance;
    private int messageAppearance;

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ErrorMessageTextView, defStyleAttr, 0);
        titleAppearance = ta.getResourceId(R.styleable.ErrorMessageTextView_errorTitleAppearance, 0);
        messageAppearance = ta.getResourceId(R.styleable.ErrorMessageTextView_errorMessageAppearance, 0);
        ta.recycle();

        // The super constructor already set any XML text while both appearances were still 0, so
        // re-setting it applies the styles now loaded.
        setText(getText());
    }

    /** Creates a text view displaying error messages with title and message. */
    public ErrorMessageTextView(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    /** The {@code text} can be in the form {@code "blah blah blah\ndo more stuff"}. The first line is handled as title,
     * and a different text appearance is used for the following lines. */
    @Override
    public void setText(@NonNull CharSequence text, @NonNull BufferType type) {
        Spannable spanText;
        // Null or empty text is passed through unstyled.
        if (! TextUtils.isEmpty(text)) {
            String stringText = text.toString();
            // Only the first newline splits. For "Oops\nTry again" the title covers 0..4, the
            // message covers 5..14, and the newline itself gets no span.
            int nlPos = stringText.indexOf("\n");
            if (nlPos >= 0) {
                spanText = new SpannableString(stringText);
                spanText.setSpan(new TextAppearanceSpan(getContext(), titleAppearance), 0, nlPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // With a trailing newline the message span is empty, because nlPos + 1 equals the
                // length.
                spanText.setSpan(new TextAppearanceSpan(getContext(), messageAppearance), nlPos + 1, stringText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                spanText = new SpannableString(stringText);
                spanText.setSpan(new TextAppearanceSpan(getContext(), titleAppearance), 0, stringText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            text = spanText;
        }
        super.setText(text, type);
    }
}
