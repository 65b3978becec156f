/*
 * Turns a ConstraintLayout into a bottom sheet driven by its CoordinatorLayout parent's
 * BottomSheetBehavior, with an optional drag-handle shadow and top-padding handling for an anchor
 * view or the system inset. The constructor reads the sheet attributes and picks the starting
 * state: expanded on tablets, collapsed on phones. onFinishInflate finds the padded content view,
 * onAttachedToWindow fetches the behavior and applies the starting state, and onLayout places the
 * shadow, records base padding and runs a one-time setup. On phones a slide listener fades the
 * shadow and elevation and shifts content. Instance state carries the sheet state and collapse
 * flag across recreation.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import kotlin.jvm.internal.Intrinsics;

import fr.sylelin.android.R;

import logging.Logger;

import app.util.DeviceUtils;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

public final class BottomSheetView extends ConstraintLayout {

    /**
     * Receives state and slide notifications; while null, nothing is forwarded.
     */
    private BottomSheetCallback callback;
    /**
     * State applied to the behavior in onAttachedToWindow; collapse, expand and a phone-side
     * restore overwrite it, so calls made before attach still take effect there.
     */
    private int firstState;
    /**
     * Tablet-only restored state, kept apart from firstState so tablets still open expanded; it is
     * only written back out by onSaveInstanceState, not applied.
     */
    private Integer portraitFirstState;
    /**
     * Null until set; once set it is re-applied in onAttachedToWindow, and a null value is saved
     * as true.
     */
    private Boolean collapseEnabled;
    /**
     * Registered with the behavior only on phones, and also called directly from
     * onRestoreInstanceState to re-apply the background and callback for the restored state.
     */
    private final BottomSheetBehavior.BottomSheetCallback stateListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float slideOffset) {
            Intrinsics.checkNotNullParameter(view, "view");
            // A NaN offset is dropped before it reaches the callback or the alpha, elevation and
            // offset math.
            if (Float.isNaN(slideOffset)) {
                return;
            }
            // With the sheetDraggable attribute false, slides neither reach the callback nor
            // change shadow, elevation or offsets.
            if (draggable) {
                BottomSheetCallback callback = BottomSheetView.this.getCallback();
                if (callback != null) {
                    callback.onSlide(slideOffset);
                }
                applyOffset(slideOffset, false);
            }
        }

        @Override
        public void onStateChanged(View view, int newState) {
            Intrinsics.checkNotNullParameter(view, "view");
            Logger.instance.warn("onStateChanged " + newState);
            if (draggable) {
                // Expanded uses the closed background and every other state the opened one, the
                // same pairing the constructor uses for tablets and phones.
                BottomSheetView.this.setBackgroundResource(newState == BottomSheetBehavior.STATE_EXPANDED ? R.drawable.bottomsheet_closed_background : R.drawable.bottomsheet_opened_background);
            }
            // Only hidden, expanded, collapsed and dragging reach the callback; settling and any
            // other state are ignored here.
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    BottomSheetCallback callback = BottomSheetView.this.getCallback();
                    if (callback != null) {
                        callback.onHidden();
                    }
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    BottomSheetCallback callback2 = BottomSheetView.this.getCallback();
                    if (callback2 != null) {
                        callback2.onExpanded();
                    }
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    BottomSheetCallback callback3 = BottomSheetView.this.getCallback();
                    if (callback3 != null) {
                        callback3.onCollapsed();
                    }
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    BottomSheetCallback callback4 = BottomSheetView.this.getCallback();
                    if (callback4 != null) {
                        callback4.onDragging();
                    }
                    break;
            }
        }
    };
    /**
     * Optional drag-handle drawable painted over the content in onDrawForeground; its alpha fades
     * to 0 as the sheet expands.
     */
    private final Drawable shadowDrawable;
    /**
     * Gap above the shadow: half of what is left of the peek height once the shadow's height is
     * taken out.
     */
    private final int shadowOffset;
    /**
     * Peek height minus any odd pixel lost in halving; applyOffset subtracts it from the top
     * padding when translating children.
     */
    private final int peekOffset;
    /**
     * Stays -1 until the first changed layout that has a padded view, which records that view's
     * top padding.
     */
    private int basePaddingTop = -1;
    /**
     * Elevation from inflation; applyOffset always scales from this value, so repeated slides
     * don't compound.
     */
    private float baseElevation;
    private View anchorView;
    private BottomSheetBehavior<?> behavior;
    /**
     * Last insets seen; dispatchApplyWindowInsets compares against it so the padding is recomputed
     * only when the insets change.
     */
    private WindowInsets windowInsets;
    /**
     * Snapshot taken by saveState and applied by restoreState, independent of the saved instance
     * state.
     */
    private Integer savedState;
    private boolean isTablet;
    /**
     * -1 when the sheetContentView attribute is absent, which leaves paddedView null.
     */
    private final int contentViewId;
    private View paddedView;
    /**
     * When true, the top inset goes into paddedView's padding as the sheet opens, and
     * updatePaddingTop no longer adds it to this view's padding.
     */
    private boolean insetsAware;
    /**
     * Ensures setupFirstLayout runs exactly once, on the first layout pass that reports a change.
     */
    private boolean firstLayoutPending = true;
    private boolean draggable = true;

    public BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Logger.instance.info("init");
        // ViewGroups skip their own drawing by default; clearing the flag lets onDrawForeground
        // paint the shadow.
        setWillNotDraw(false);

        TypedArray attributesArray = getContext().obtainStyledAttributes(attrs, R.styleable.BottomSheetView, 0, 0);
        Intrinsics.checkNotNullExpressionValue(attributesArray, "obtainStyledAttributes(...)");
        shadowDrawable = attributesArray.getDrawable(R.styleable.BottomSheetView_sheetShadow);
        // Read only to derive shadowOffset and peekOffset; it is never handed to the behavior.
        int totalPeekHeight = attributesArray.getDimensionPixelSize(R.styleable.BottomSheetView_sheetPeekHeight, 0);
        contentViewId = attributesArray.getResourceId(R.styleable.BottomSheetView_sheetContentView, -1);
        insetsAware = attributesArray.getBoolean(R.styleable.BottomSheetView_sheetInsetsAware, false);
        draggable = attributesArray.getBoolean(R.styleable.BottomSheetView_sheetDraggable, true);
        attributesArray.recycle();

        baseElevation = getElevation();

        Context ctx = getContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "getContext(...)");
        isTablet = DeviceUtils.isTablet(ctx);
        if (isTablet) {
            this.firstState = BottomSheetBehavior.STATE_EXPANDED;
            setBackgroundResource(R.drawable.bottomsheet_closed_background);
        } else {
            this.firstState = BottomSheetBehavior.STATE_COLLAPSED;
            setBackgroundResource(R.drawable.bottomsheet_opened_background);
            // applyOffset shifts children up into the padding area; with clipping off they still
            // draw there.
            setClipToPadding(false);
        }

        // Example: peek 101 px and shadow 20 px give shadowOffset (101 - 20) / 2 = 40 and
        // peekOffset 40 * 2 + 20 = 100; with no shadow and no peek attribute both are 0.
        shadowOffset = (totalPeekHeight - (shadowDrawable == null ? 0 : shadowDrawable.getIntrinsicHeight())) / 2;
        peekOffset = shadowOffset * 2 + (shadowDrawable == null ? 0 : shadowDrawable.getIntrinsicHeight());
    }

    public final View getAnchorView() {
        return anchorView;
    }

    public final void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public final BottomSheetBehavior<?> getBottomSheetBehavior() {
        return behavior;
    }

    /**
     * Null until onAttachedToWindow has fetched the behavior.
     */
    public final Integer getBottomSheetState() {
        return behavior != null ? behavior.getState() : null;
    }

    public final BottomSheetCallback getCallback() {
        return callback;
    }

    public final void setCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns 0 before attach. With an automatic peek height it estimates the visible part as the
     * measured height minus a 16:9 band of the width: 1000 px tall and 720 px wide gives 1000 -
     * 405 = 595.
     */
    public final int getPeekHeight() {
        int peekHeight = behavior != null ? behavior.getPeekHeight() : 0;
        return peekHeight == BottomSheetBehavior.PEEK_HEIGHT_AUTO
                ? MathKt.roundToInt(getMeasuredHeight() - 9 * getMeasuredWidth() / 16f)
                : peekHeight;
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Insets equal to the previous ones skip the padding update, but they are always passed on
        // to the children below.
        if (windowInsets == null || !windowInsets.equals(insets)) {
            windowInsets = insets;
            updatePaddingTop();
        }

        WindowInsets superInsets = super.dispatchApplyWindowInsets(insets);
        Intrinsics.checkNotNullExpressionValue(superInsets, "dispatchApplyWindowInsets(...)");
        return superInsets;
    }

    /**
     * Snaps shadow, elevation and offsets to fully collapsed (0) or fully expanded (1) for a
     * settled state and asks the children to lay out again; other states keep whatever onSlide
     * last applied.
     */
    private void updateAlphaForState() {
        if (behavior == null) {
            return;
        }
        Integer currentState = behavior.getState();
        if (currentState != null && currentState == BottomSheetBehavior.STATE_COLLAPSED) {
            applyOffset(0f, true);
        } else if (currentState != null && currentState == BottomSheetBehavior.STATE_EXPANDED) {
            applyOffset(1f, true);
        }
    }

    private void applyOffset(float slideOffset, boolean forceInvalidate) {
        // slideOffset runs from 0 when collapsed to 1 when expanded, so scale is 1 collapsed and 0
        // expanded; at 0.5 the shadow alpha is round(127.5) = 128 and elevation is half the base.
        float scale = 1f - slideOffset;

        if (shadowDrawable != null) {
            shadowDrawable.setAlpha(MathKt.roundToInt(255 * scale));
            Rect rect = shadowDrawable.getBounds();
            // Only the shadow's bounds are redrawn, and posting makes this callable from any
            // thread.
            postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
        }

        setElevation(baseElevation * scale);

        if (insetsAware) {
            // Padding grows from basePaddingTop toward basePaddingTop plus the top inset as the
            // sheet opens: base 16, inset 24 and offset 0.5 give 16 + 12 = 28. The floor at the
            // base stops negative offsets, when the sheet moves below collapsed, from shrinking
            // it.
            int topPadding = RangesKt.coerceAtLeast((int) (basePaddingTop + (windowInsets == null ? 0 : windowInsets.getSystemWindowInsetTop()) * slideOffset), basePaddingTop);
            if (paddedView != null) {
                paddedView.setPadding(paddedView.getPaddingLeft(), topPadding, paddedView.getPaddingRight(), paddedView.getPaddingBottom());
            }
        } else {
            // The shift is the padding left after the peek, scaled to zero as the sheet expands,
            // and capped at its unscaled value. With paddingTop 80, peekOffset 20 and base 0 it is
            // 60 collapsed, 30 halfway and 0 expanded.
            float effectiveTopPadding = RangesKt.coerceAtMost(
                    RangesKt.coerceAtLeast(0, getPaddingTop() - peekOffset + basePaddingTop),
                    (getPaddingTop() - peekOffset) * scale + basePaddingTop * scale
            );

            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                // Negative translation moves each child up by the shift without changing its
                // layout position.
                child.setTranslationY(-effectiveTopPadding);
                if (forceInvalidate) {
                    child.requestLayout();
                }
            }
        }
    }

    /**
     * Called from insets dispatch, from onLayout and from the anchor's layout listener; the
     * equality check below keeps setPaddingRelative, and the layout pass it triggers, from
     * repeating endlessly.
     */
    private void updatePaddingTop() {
        Logger.instance.debug("invalidatePaddingTop " + (anchorView != null ? anchorView.getMeasuredHeight() : null) + " ?: " + (windowInsets != null ? windowInsets.getSystemWindowInsetTop() : null) + " (paddingTop=" + getPaddingTop() + ")");
        // A visible anchor view sets the top padding; otherwise the top inset does, unless the insets go to the padded view
        int paddingTopValue = 0;
        // Only a GONE anchor is skipped; an INVISIBLE one still supplies its measured height. With
        // no anchor and no insets the padding becomes 0.
        if (anchorView != null && anchorView.getVisibility() != GONE) {
            paddingTopValue = anchorView.getMeasuredHeight();
        } else if (windowInsets != null) {
            int insetTop = windowInsets.getSystemWindowInsetTop();
            if (!insetsAware) {
                paddingTopValue = insetTop;
            }
        }

        if (paddingTopValue == getPaddingTop()) {
            return;
        }
        setPaddingRelative(getPaddingStart(), paddingTopValue, getPaddingEnd(), getPaddingBottom());
    }

    /**
     * The parcel holds the superclass state, then the state int, then the collapse flag as one
     * byte, and the reading constructor must keep that order; defaults are -1 and true.
     */
    private static final class SavedState extends BaseSavedState {
        private int state = -1;
        private boolean collapseEnabled = true;

        private SavedState(Parcel parcel) {
            super(parcel);
            state = parcel.readInt();
            collapseEnabled = parcel.readByte() == 1;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public final int getState() {
            return state;
        }

        public final boolean isCollapseEnabled() {
            return collapseEnabled;
        }

        public final void setCollapseEnabled(boolean collapseEnabled) {
            this.collapseEnabled = collapseEnabled;
        }

        public final void setState(int state) {
            this.state = state;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            Intrinsics.checkNotNullParameter(out, "out");
            super.writeToParcel(out, flags);
            out.writeInt(state);
            out.writeByte((byte) (collapseEnabled ? 1 : 0));
        }

        public static final class SavedStateCompanion {
            private SavedStateCompanion() {
            }
        }

        public static final SavedStateCompanion companion = new SavedStateCompanion();

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public BottomSheetView.SavedState createFromParcel(Parcel source) {
                Intrinsics.checkNotNullParameter(source, "source");
                return new BottomSheetView.SavedState(source);
            }

            @Override
            public BottomSheetView.SavedState[] newArray(int size) {
                return new BottomSheetView.SavedState[size];
            }
        };
    }

    /**
     * Tablets are forced expanded with a peek height equal to the full measured height, so they
     * always show the whole sheet. On phones the current measured height is written into the
     * layout params and takes effect on the next layout.
     */
    private void setupFirstLayout() {
        Logger.instance.debug("onFirstLayout");
        if (isTablet) {
            if (behavior != null) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(getMeasuredHeight());
            }
        } else {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        // The anchor's listener is added only here, so setAnchorView must be called before the
        // first layout for padding to follow later anchor size changes.
        if (anchorView != null) {
            anchorView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                updatePaddingTop();
            });
        }
        updateAlphaForState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.instance.info("onAttachedToWindow parent=" + getParent() + " firstState=" + firstState + " callback=" + callback);
        // Layout previews have no CoordinatorLayout behavior, so setup stops here.
        if (isInEditMode()) {
            return;
        }
        // BottomSheetBehavior.from throws unless the layout params are CoordinatorLayout params
        // carrying a BottomSheetBehavior.
        BottomSheetBehavior<BottomSheetView> behavior = BottomSheetBehavior.from(this);
        if (!this.isTablet) {
            behavior.addBottomSheetCallback(stateListener);
        } else {
            // Tablets get no slide listener and cannot be dragged, so their shadow, elevation and
            // offsets change only through updateAlphaForState.
            behavior.setDraggable(false);
        }
        behavior.setState(firstState);
        this.behavior = behavior;
        // The flag set before attach is applied now that a behavior exists; it has an effect only
        // when that behavior is a DeactivableBottomSheetBehavior.
        if (collapseEnabled != null) {
            setCollapseEnabled(collapseEnabled.booleanValue());
        }
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Drawn after the children, so the shadow sits on top of the content.
        super.onDrawForeground(canvas);
        if (this.shadowDrawable != null) {
            this.shadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.instance.info("onFinishInflate parent=" + getParent());
        // The content view is looked up once, after inflation and before any layout can read its
        // padding.
        if (this.contentViewId != -1) {
            this.paddedView = findViewById(this.contentViewId);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout passes that change nothing skip the shadow, padding and first-layout work.
        if (!changed) {
            return;
        }
        Logger.instance.info("onLayout");
        if (this.shadowDrawable != null) {
            // Centres the shadow horizontally at shadowOffset from the top: 400 px wide with a 40
            // px shadow gives left 180 and right 220.
            int left = ((r - l) - this.shadowDrawable.getIntrinsicWidth()) / 2;
            this.shadowDrawable.setBounds(left, this.shadowOffset, this.shadowDrawable.getIntrinsicWidth() + left, this.shadowDrawable.getIntrinsicHeight() + this.shadowOffset);
        }
        // The padded view's padding is captured only once, before insetsAware changes start
        // rewriting it.
        if (this.paddedView != null && this.basePaddingTop == -1) {
            this.basePaddingTop = this.paddedView.getPaddingTop();
        }
        if (this.anchorView != null || this.paddedView != null) {
            updatePaddingTop();
        }
        if (this.firstLayoutPending) {
            this.firstLayoutPending = false;
            setupFirstLayout();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof SavedState) {
            // On tablets the restored state is kept apart so firstState stays expanded, while on
            // phones it replaces firstState and takes effect when onAttachedToWindow next runs.
            if (isTablet) {
                portraitFirstState = ((SavedState) parcelable).getState();
            } else {
                firstState = ((SavedState) parcelable).getState();
            }
            this.collapseEnabled = ((SavedState) parcelable).isCollapseEnabled();
            // Re-applies the background and fires the matching callback for the restored state
            // before the behavior itself has moved.
            this.stateListener.onStateChanged(this, ((SavedState) parcelable).getState());
            Logger.instance.info("onRestoreInstanceState firstState=" + firstState + " portraitFirstState=" + portraitFirstState + " isCollapseEnabled=" + ((SavedState) parcelable).isCollapseEnabled());
            // The superclass receives only its own wrapped state.
            parcelable = ((SavedState) parcelable).getSuperState();
        }

        super.onRestoreInstanceState(parcelable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Tablets save portraitFirstState, or else firstState (expanded). A sheet still dragging or
        // settling is saved collapsed, as setState takes neither. Any other missing state is saved
        // collapsed too.
        Integer state = this.isTablet ? this.portraitFirstState : this.getBottomSheetState();
        if (state != null && (state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING)) {
            state = BottomSheetBehavior.STATE_COLLAPSED;
        }
        savedState.setState(state != null ? state.intValue() : this.isTablet ? this.firstState : BottomSheetBehavior.STATE_COLLAPSED);
        // A flag never set is saved as enabled.
        savedState.setCollapseEnabled(this.collapseEnabled != null ? this.collapseEnabled.booleanValue() : true);
        Logger.instance.info("onSaveInstanceState " + savedState.getState());
        return savedState;
    }

    public final void collapse() {
        Logger.instance.debug("collapse " + BottomSheetBehavior.STATE_COLLAPSED + " " + this.behavior + " callback=" + this.callback);
        // Updating firstState as well means an attach that comes later also starts collapsed.
        this.firstState = BottomSheetBehavior.STATE_COLLAPSED;
        if (this.behavior != null) {
            this.behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // The callback fires here even before attach; on phones the listener may report
        // onCollapsed again once the behavior settles.
        if (this.callback != null) {
            this.callback.onCollapsed();
        }
    }

    public final void expand() {
        Logger.instance.debug("expand " + BottomSheetBehavior.STATE_EXPANDED + " " + this.behavior + " callback=" + this.callback);
        // Updating firstState as well means an attach that comes later also starts expanded.
        this.firstState = BottomSheetBehavior.STATE_EXPANDED;
        if (this.behavior != null) {
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        if (this.callback != null) {
            this.callback.onExpanded();
        }
    }

    /**
     * False before attach, and also for expanded, dragging, settling or hidden sheets.
     */
    public final boolean isCollapsed() {
        Integer state = getBottomSheetState();
        return state != null && state == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * Re-applies the snapshot from saveState and keeps it, so later calls restore the same state
     * again; with no snapshot or no behavior nothing happens.
     */
    public final void restoreState() {
        Logger.instance.debug("revertState " + this.savedState);

        if (this.savedState != null) {
            BottomSheetBehavior<?> bottomSheetBehavior = getBottomSheetBehavior();
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setState(this.savedState.intValue());
            }
        }
    }

    /**
     * Before attach the snapshot becomes null, which turns restoreState into a no-op.
     */
    public final void saveState() {
        BottomSheetBehavior<?> bottomSheetBehavior = getBottomSheetBehavior();
        this.savedState = bottomSheetBehavior != null ? bottomSheetBehavior.getState() : null;
        Logger.instance.debug("saveState " + this.savedState);
    }

    public final void disableCollapse() {
        setCollapseEnabled(false);
    }

    public final void enableCollapse() {
        setCollapseEnabled(true);
    }

    /**
     * The flag is remembered even without a behavior and is re-applied in onAttachedToWindow; a
     * plain BottomSheetBehavior ignores it.
     */
    public final void setCollapseEnabled(boolean enabled) {
        Logger.instance.debug("setCollapseEnabled " + enabled + " " + this.behavior);
        this.collapseEnabled = enabled;
        BottomSheetBehavior<?> bottomSheetBehavior = this.behavior;
        if (!(bottomSheetBehavior instanceof DeactivableBottomSheetBehavior)) {
            bottomSheetBehavior = null;
        }
        DeactivableBottomSheetBehavior<?> deactivableBottomSheetBehavior = (DeactivableBottomSheetBehavior<?>) bottomSheetBehavior;
        if (deactivableBottomSheetBehavior != null) {
            deactivableBottomSheetBehavior.setCollapseEnabled(enabled);
        }
    }

    /**
     * Every hook is an empty default, so subclasses override only the events they need.
     */
    public abstract static class BottomSheetCallback {
        public void onCollapsed() {
        }

        public void onExpanded() {
        }

        public void onHidden() {
        }

        public void onDragging() {
        }

        public void onSlide(float slideOffset) {
        }
    }
}
