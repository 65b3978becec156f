/*
 * Implements a FrameLayout that passes the same window insets to every child, not only to the
 * first child that consumes them. Each time a child is added, it asks for insets to be applied
 * again, so the new child also receives them.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public final class WindowInsetsFrameLayout extends FrameLayout {

    public WindowInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Applying insets again gives a child added after the first inset pass the current
                // insets.
                requestApplyInsets();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    // Every child receives the full insets, not only the first one consuming them
    @Override
    public WindowInsets dispatchApplyWindowInsets(final WindowInsets insets) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            child.dispatchApplyWindowInsets(insets);
        }
        // After the loop, the super call applies the insets to the layout itself, and its result
        // is returned.
        return super.dispatchApplyWindowInsets(insets);
    }
}
