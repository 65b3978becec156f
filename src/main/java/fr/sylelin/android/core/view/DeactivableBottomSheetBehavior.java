/*
 * BottomSheetBehavior that can be told to ignore touches. While collapse is disabled, onTouchEvent
 * returns true for every touch event and never passes it to the base behavior, which stops any
 * drag handled there; setState calls still work. The flag starts enabled and is changed only
 * through setCollapseEnabled, which the sheet view calls. The two-argument constructor is the one
 * CoordinatorLayout uses when a behavior is named in layout XML.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import kotlin.jvm.internal.Intrinsics;

public final class DeactivableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Starts true, so the behavior acts exactly like its base class until disabled.
     */
    private boolean collapseEnabled = true;

    public DeactivableBottomSheetBehavior() {
        super();
    }

    public DeactivableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(event, "event");
        // While disabled the touch event is consumed here
        if (collapseEnabled) {
            return super.onTouchEvent(parent, child, event);
        } else {
            return true;
        }
    }

    /**
     * Takes effect from the next touch event; a drag already in progress stops receiving events
     * from then on.
     */
    public final void setCollapseEnabled(boolean collapseEnabled) {
        this.collapseEnabled = collapseEnabled;
    }

    public static final DeactivableCompanion companion = new DeactivableCompanion();

    public static final class DeactivableCompanion {
        private DeactivableCompanion() {
        }
    }
}
