/*
 * Reserves space after each RecyclerView item and paints the theme's listDivider into it.
 * getItemOffsets adds the divider's intrinsic height below each item, or its intrinsic width to
 * the right of each item. onDraw picks one of two drawing passes by orientation. Each pass honours
 * clipToPadding and shifts every divider by the child's current translation, so dividers follow
 * items while they animate. drawFirst and drawLast are read only in the horizontal-divider pass,
 * where they add a line above the first child or drop the one below the last child.
 */
package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.math.MathKt;

/**
 * Draws the theme's listDivider drawable between items. Orientation VERTICAL puts horizontal dividers
 * under each item, and HORIZONTAL puts vertical dividers at each item's right edge.
 */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
  public static final Companion Companion = new Companion();
  /**
   * Single-entry attribute array, so the divider drawable is read at index 0.
   */
  private static final int[] ATTRS = new int[] {android.R.attr.listDivider};
  private final boolean drawFirst;
  private final boolean drawLast;
  /**
   * Scratch rectangle that is overwritten with each child's decorated bounds during drawing.
   */
  private final Rect bounds;
  private Drawable divider;
  private int orientation;

  public DividerItemDecoration(
      Context context, int orientation, boolean drawFirst, boolean drawLast) {
    this.drawFirst = drawFirst;
    this.drawLast = drawLast;
    this.bounds = new Rect();
    // Resolved against the context's theme. A theme without listDivider makes the constructor
    // throw instead of failing later during drawing.
    TypedArray attributes = context.obtainStyledAttributes(ATTRS);
    Drawable drawable = attributes.getDrawable(0);
    if (drawable == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    this.divider = drawable;
    // The TypedArray is released only after the drawable has been taken out of it.
    attributes.recycle();
    setOrientation(orientation);
  }

  public final void setOrientation(int orientation) {
    // Only HORIZONTAL and VERTICAL are accepted, matching the two branches below.
    if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
      throw new IllegalArgumentException(
          "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
    }
    this.orientation = orientation;
  }

  @Override
  public void getItemOffsets(
      Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (orientation == RecyclerView.VERTICAL) {
      // The offset goes only on the bottom. A divider 2px tall adds 2px below every item, matching
      // where drawHorizontalDividers paints.
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    // Nothing is drawn until a layout manager is attached, since decorated bounds come from it.
    if (parent.getLayoutManager() == null) {
      return;
    }
    if (orientation == RecyclerView.VERTICAL) {
      drawHorizontalDividers(canvas, parent);
    } else {
      drawVerticalDividers(canvas, parent);
    }
  }

  private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
    // The save is paired with the restore below, so the padding clip does not reach later drawing
    // on this canvas.
    canvas.save();
    int bottom;
    int top;
    // With clipToPadding, dividers span only the padded area and the canvas is clipped to it.
    // Otherwise they run the full height.
    if (parent.getClipToPadding()) {
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
      canvas.clipRect(
          parent.getPaddingLeft(),
          top,
          parent.getWidth() - parent.getPaddingRight(),
          bottom);
    } else {
      top = 0;
      bottom = parent.getHeight();
    }
    int itemCount = parent.getChildCount();
    for (int i = 0; i < itemCount; i++) {
      View child = parent.getChildAt(i);
      RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
      if (layoutManager != null) {
        layoutManager.getDecoratedBoundsWithMargins(child, this.bounds);
      }
      // Anchored to the decorated right edge plus the rounded translation. Right 300 with
      // translationX 4.6 gives 305, and a 2px divider then spans 303 to 305.
      int right = this.bounds.right + MathKt.roundToInt(child.getTranslationX());
      int left = right - divider.getIntrinsicWidth();
      this.divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
    canvas.restore();
  }

  private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
    canvas.save();
    int left;
    int right;
    int top;
    int itemCount;
    if (parent.getClipToPadding()) {
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
      canvas.clipRect(
          left,
          parent.getPaddingTop(),
          right,
          parent.getHeight() - parent.getPaddingBottom());
    } else {
      left = 0;
      right = parent.getWidth();
    }
    // Draws an extra line starting at the first child's top edge, shifted by its translationY.
    if (drawFirst && parent.getChildCount() > 0) {
      View child = parent.getChildAt(0);
      parent.getDecoratedBoundsWithMargins(child, this.bounds);
      top = this.bounds.top + MathKt.roundToInt(child.getTranslationY());
      int bottom = top + divider.getIntrinsicHeight();
      this.divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
    itemCount = parent.getChildCount();
    // Without drawLast the last child gets no divider: 5 children give 4 lines. With no children
    // the count becomes -1 and the loop does not run.
    if(!drawLast) itemCount--;
    for (int i = 0; i < itemCount; i++) {
      View child = parent.getChildAt(i);
      parent.getDecoratedBoundsWithMargins(child, this.bounds);
      // Ends at the child's decorated bottom plus rounded translationY, so the line fills the
      // space that getItemOffsets reserved.
      int bottom = this.bounds.bottom + MathKt.roundToInt(child.getTranslationY());
      top = bottom - divider.getIntrinsicHeight();
      this.divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
    canvas.restore();
  }

  public static final class Companion {
    private Companion() {}

  }

}
