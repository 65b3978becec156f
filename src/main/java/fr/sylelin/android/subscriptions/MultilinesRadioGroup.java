package fr.sylelin.android.subscriptions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical container that keeps at most one MultilinesRadioButton checked and tracks the
 * selection by view id.
 */
public final class MultilinesRadioGroup extends LinearLayout {

    private boolean updating;

    /**
     * View.NO_ID means nothing is selected.
     */
    private int checkedId = View.NO_ID;

    private OnCheckedChangeListener checkedChangeListener;

    private MultilinesRadioButton.OnCheckedChangeWidgetListener buttonCheckedListener;

    private MultilinesRadioGroup.HierarchyChangeListener hierarchyListener;
    private void setChildChecked(final int viewId, final boolean check) {
        View button = this.findViewById(viewId);
        // findViewById searches all descendants. A matching id on any other view type is ignored.
        if (button != null && button instanceof MultilinesRadioButton)
            ((MultilinesRadioButton) button).setChecked(check);
    }

    public interface OnCheckedChangeListener {
        /** <p>Called when the checked radio button has changed.</p>
         *
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        void onCheckedChanged(final MultilinesRadioGroup group, int checkedId);
    }

    private final class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == MultilinesRadioGroup.this && child instanceof MultilinesRadioButton) {
                var button = (MultilinesRadioButton) child;
                // The selection is tracked by id, so each button is given a distinct one.
                if (button.getId() == View.NO_ID) {
                    button.setId(View.generateViewId());
                }

                button.setOnCheckedChangeWidgetListener(buttonCheckedListener);
                // A button added checked (as declared in a layout) becomes the selection.
                if (button.isChecked()) {
                    buttonCheckedListener.onCheckedChanged(button, true);
                }
            }

            if (originalListener != null) {
                originalListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == MultilinesRadioGroup.this && child instanceof MultilinesRadioButton) {
                MultilinesRadioButton button = (MultilinesRadioButton) child;

                // The listener is detached so a removed button no longer changes this group's
                // selection.
                button.setOnCheckedChangeWidgetListener(null);
            }

            if (originalListener != null) {
                originalListener.onChildViewRemoved(parent, child);
            }
        }

        private ViewGroup.OnHierarchyChangeListener originalListener;
    }

    private final class ButtonCheckedChangeListener
            implements MultilinesRadioButton.OnCheckedChangeWidgetListener {

        @Override
        public void onCheckedChanged(MultilinesRadioButton buttonView, boolean isChecked) {

            // Protect against reacting to the changes triggered by this class.
            if (updating)
                return;

            // This flag stays set while the previous selection is unchecked, because that uncheck
            // calls back into this same listener.
            updating = true;

            if (checkedId != View.NO_ID) {
                MultilinesRadioGroup.this.setChildChecked(checkedId, false);
            }

            updating = false;

            // The reporting button becomes the selection only after the previous one has been
            // cleared.
            int id = buttonView.getId();
            setCheckedId(id);
        }
    }

    public MultilinesRadioGroup(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(VERTICAL);
        MultilinesRadioGroup.this.buttonCheckedListener = new ButtonCheckedChangeListener();
        MultilinesRadioGroup.this.hierarchyListener = new HierarchyChangeListener();
        // This is installed in the constructor so that children inflated from XML are wired up as
        // they are added.
        this.setOnHierarchyChangeListener(MultilinesRadioGroup.this.hierarchyListener);
    }

    /**
     * <p>Sets the selection to the radio button whose identifier is passed in
     * parameter and notifies the listener if the selection changed.</p>
     *
     * @param id the unique id of the radio button to select in this group
     *
     * @see #getCheckedRadioButtonId()
     */
    private void setCheckedId(int id) {
        // Selecting the same id again does not notify the listener.
        if (checkedId == id)
            return;

        checkedId = id;
        OnCheckedChangeListener listener = checkedChangeListener;
        if (listener != null) {
            listener.onCheckedChanged(this, checkedId);
        }
    }

    /**
     * <p>Returns the identifier of the selected radio button in this group.
     * Upon empty selection, the returned value is -1.</p>
     *
     * @return the unique id of the selected radio button in this group
     */
    public final int getCheckedRadioButtonId() {
        return checkedId;
    }

    /**
     * <p>Sets the listener to be called when the selected radio button has changed.</p>
     *
     * @param listener the callback to call on checked state change
     */
    public final void setOnCheckedChangeListener(MultilinesRadioGroup.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }
}
