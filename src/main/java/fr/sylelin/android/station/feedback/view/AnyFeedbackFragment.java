/*
 * Provides a free-text feedback form for a given feedback type, with the send action enabled only
 * while the message has a non-blank character. The keyboard opens on the message field once the
 * view exists and is hidden on pause. getComment returns the message with leading and trailing
 * whitespace trimmed.
 */
package fr.sylelin.android.station.feedback.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import app.feedback.StationFeedback;

import fr.sylelin.android.R;

import app.util.KeyboardUtils;

public final class AnyFeedbackFragment extends FeedbackFragment {
    private TextInputEditText detailsMessageView;

    /** For the system's re-creation: the saved arguments then bring back the type. */
    public AnyFeedbackFragment() {
        this(StationFeedback.FeedbackType.OTHER);
    }

    public AnyFeedbackFragment(final StationFeedback.FeedbackType feedbackType) {
        super(feedbackType, R.layout.content_feedback_any);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the superclass pause runs.
        KeyboardUtils.INSTANCE.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        detailsMessageView = view.findViewById(R.id.feedback_message);
        detailsMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Sending is enabled only when some character is not whitespace. For example "   "
                // or a lone no-break space disables it, while " ok " enables it.
                setSendEnabled(!(s == null || isBlank(s)));
            }

            @Override
            public void afterTextChanged(final Editable editable) { }
        });
        KeyboardUtils.INSTANCE.showKeyboard(getActivity(), detailsMessageView);
    }

    @Override
    protected String getComment() {
        return trim(String.valueOf(detailsMessageView.getText()));
    }

    @Override
    protected String getContact() {
        return getComment();
    }

    // Whitespace as Kotlin defines it: Java whitespace or a Unicode space character.
    private static boolean isWhitespace(final char c) {
        // Also counts no-break spaces, which Character.isWhitespace alone rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static boolean isBlank(final CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String trim(final String text) {
        int start = 0;
        int end = text.length();
        // Moves start past leading whitespace and end back over trailing whitespace, never
        // crossing. For example "  hi " gives substring(2, 4), which is "hi", and an all-space
        // string gives an empty one.
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }
}
