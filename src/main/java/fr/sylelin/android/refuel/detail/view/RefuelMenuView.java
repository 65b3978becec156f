/*
 * Inflates a two-button edit/delete menu into this layout and forwards each button's click to a
 * single optional listener.
 */
package fr.sylelin.android.refuel.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.sylelin.android.R;

public final class RefuelMenuView extends ConstraintLayout {
    private View editButton;
    private View deleteButton;
    private OnMenuClickListener listener;

    public RefuelMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before setupMenuItems, because the buttons are looked up by id in
        // the inflated layout.
        inflate(context, R.layout.view_refuel_menu, this);

        setupMenuItems();
    }

    private final void setupMenuItems() {
        this.editButton = findViewById(R.id.menu_edit);
        deleteButton = findViewById(R.id.menu_delete);
        editButton.setOnClickListener(view -> {
            // The listener is read at click time, so one set after construction still gets clicks;
            // with none set, the click does nothing.
            final OnMenuClickListener clickListener = listener;
            if (clickListener != null) {
                clickListener.onEditClicked();
            }
        });
        deleteButton.setOnClickListener(view -> {
            final OnMenuClickListener clickListener = listener;
            if (clickListener != null) {
                clickListener.onDeleteClicked();
            }
        });
    }

    public final OnMenuClickListener getOnMenuClickListener() {
        return listener;
    }

    public final void setOnMenuClickListener(final OnMenuClickListener onMenuClickListener) {
        listener = onMenuClickListener;
    }

    public static interface OnMenuClickListener {
        void onEditClicked();

        void onDeleteClicked();
    }
}
