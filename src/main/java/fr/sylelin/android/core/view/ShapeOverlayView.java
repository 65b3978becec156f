/*
 * Implements an overlay that paints black over the whole view except for a transparent hole shaped
 * as a circle or rounded rectangle around a chosen point. Touches inside the hole's bounds are
 * also sent to another Window. Drawing goes through an off-screen ARGB bitmap. Each onDraw refills
 * it, erases the shape with a CLEAR-mode paint, then copies it onto the view's canvas. setShape
 * sets the hole's centre and shape and requests a redraw, and setWindow sets the window that
 * receives the forwarded touches.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import kotlin.NoWhenBranchMatchedException;

public final class ShapeOverlayView extends View {

    /**
     * The constructor is private, so only the two nested classes extend Shape, and
     * dispatchTouchEvent throws NoWhenBranchMatchedException for anything else.
     */
    public abstract static class Shape {
        private Shape() {
        }

        public static final class Circle extends Shape {
            /**
             * Compared directly with touch coordinates, so it is in view pixels.
             */
            private final float radius;

            public final float getRadius() {
                return this.radius;
            }

            public Circle(final float radius) {
                super();
                this.radius = radius;
            }
        }

        public static final class RoundRect extends Shape {

            /**
             * Full extents, which drawing and hit testing both halve around the centre.
             */
            private final int width;
            private final int height;

            public final int getHeight() {
                return this.height;
            }

            public final int getWidth() {
                return this.width;
            }

            public RoundRect(final int width, final int height) {
                super();
                this.width = width;
                this.height = height;
            }
        }
    }

    private final Paint fillPaint;
    /**
     * The CLEAR transfer mode zeroes every pixel it covers, whatever its colour, and this makes
     * the hole transparent.
     */
    private final Paint clearPaint;

    /**
     * The centre starts at 0,0 with a zero-radius circle, so the overlay has no hole until
     * setShape is called.
     */
    private float centerX;
    private float centerY;

    /**
     * Null until the first onDraw, after which the canvas draws into this bitmap.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    private Shape shape;

    private Window window;

    public ShapeOverlayView(Context context) {
        super(context, null, 0);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLACK);
        shape = new Shape.Circle(0);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Created on first draw at the view's size, and again when the view's size changes.
     * createBitmap throws if either size is 0.
     */
    private void initBuffer() {
        final Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);

        this.bitmap = bitmap;
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawPaint(fillPaint);

        this.canvas = canvas;
    }

    /**
     * invalidate schedules onDraw, which cuts the hole at the new place.
     */
    public void setShape(float x, float y, final Shape shape) {
        this.centerX = x;
        this.centerY = y;
        this.shape = shape;
        invalidate();
    }

    // Touches inside the shape's area are passed on to the window below the overlay
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // The half-extents are the radius for a circle, and half the width and height for a
        // RoundRect, as onDraw cuts it. For example, RoundRect(100, 60) at x 200 passes touches
        // from 150 to 250.
        final Shape shape = this.shape;
        float halfWidth;
        if (shape instanceof Shape.Circle) {
            halfWidth = ((Shape.Circle) shape).getRadius();
        } else if (shape instanceof Shape.RoundRect) {
            halfWidth = ((Shape.RoundRect) shape).getWidth() / 2.0F;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        float halfHeight;
        if (shape instanceof Shape.Circle) {
            halfHeight = ((Shape.Circle) shape).getRadius();
        } else if (shape instanceof Shape.RoundRect) {
            halfHeight = ((Shape.RoundRect) shape).getHeight() / 2.0F;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // Both tests are strict, so touches on the exact edge are not forwarded. A circle is
        // tested against its bounding square, so Circle(50) at 100,100 forwards a touch at
        // 140,140, about 56.6 pixels from the centre.
        boolean isClickX = (event.getX() > this.centerX - halfWidth) && (event.getX() < this.centerX + halfWidth);
        boolean isClickY = (event.getY() > this.centerY - halfHeight) && (event.getY() < this.centerY + halfHeight);
        if (isClickX && isClickY) {
            final Window window = this.window;
            if (window != null) {
                window.superDispatchTouchEvent(event);
            }
        }
        // The event is dispatched to this view whether or not it was forwarded.
        return super.dispatchTouchEvent(event);
    }

    public final Window getWindowBelow() {
        return this.window;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Rebuilds the buffer on first draw and whenever the view's size differs from the
        // bitmap's.
        if (this.bitmap == null || this.bitmap.getWidth() != this.getWidth() || this.bitmap.getHeight() != this.getHeight()) {
            this.initBuffer();
        }

        final Canvas bufferCanvas = this.canvas;
        if (bufferCanvas == null) {
            return;
        }

        // Refilling erases last frame's hole, so moving the shape leaves no old hole behind.
        bufferCanvas.drawRect(0f, 0f, this.getWidth(), this.getHeight(), fillPaint);

        // Cut the shape out of the filled overlay
        float left;
        float top;
        if (this.shape instanceof Shape.Circle) {
            bufferCanvas.drawCircle(this.centerX, this.centerY, ((Shape.Circle) shape).getRadius(), clearPaint);
        } else if (this.shape instanceof Shape.RoundRect) {
            left = this.centerX - ((Shape.RoundRect) shape).getWidth() / 2.0F;
            top = this.centerY - ((Shape.RoundRect) shape).getHeight() / 2.0F;
            float right = this.centerX + ((Shape.RoundRect) shape).getWidth() / 2.0F;
            float bottom = this.centerY + ((Shape.RoundRect) shape).getHeight() / 2.0F;
            // Both corner radii are width / 6, so a RoundRect 120 wide has 20-pixel corners
            // whatever its height.
            bufferCanvas.drawRoundRect(left, top, right, bottom, ((Shape.RoundRect) shape).getWidth() / 6.0F, ((Shape.RoundRect) shape).getWidth() / 6.0F, clearPaint);
        }

        // Drawn with the default source-over mode, so the cleared pixels let whatever is behind
        // the view show through.
        canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, fillPaint);
    }

    /**
     * A null window turns touch forwarding off.
     */
    public final void setWindow(final Window window) {
        this.window = window;
    }
}
