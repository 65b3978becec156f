/*
 * Robolectric checks on ShapeOverlayView: one test draws a laid-out overlay and reads back what
 * its private buffer canvas recorded, and the other sends touches to the overlay and counts those
 * that reach a view in another activity's window. In both tests the shape's centre and size go in
 * through setShape, before layout or touches.
 */
package fr.sylelin.android.core.view

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLegacyCanvas

/**
 * Legacy graphics mode is needed because the first test casts the buffer's shadow to
 * ShadowLegacyCanvas to read the recorded draw calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ShapeOverlayViewTest {
    @Test
    fun aLaidOutOverlayCutsItsShapeOutOfItsBlackFill() {
        val view = ShapeOverlayView(ApplicationProvider.getApplicationContext())
        view.setShape(60f, 40f, ShapeOverlayView.Shape.Circle(25f))
        // Layout gives the view its 120 by 80 size, which is why the fill rect read below spans
        // 0,0 to 120,80.
        view.layout(0, 0, 120, 80)

        view.draw(Canvas(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)))

        // the overlay is drawn into its own buffer: black fill, then the shape cleared
        val buffer = ShapeOverlayView::class.java.getDeclaredField("canvas").apply { isAccessible = true }.get(view) as Canvas
        // Index 0 is the first rect or circle recorded on the buffer, so the fill and the hole are
        // each looked up by their own kind.
        val drawn = shadowOf(buffer) as ShadowLegacyCanvas
        val fill = drawn.getDrawnRect(0)
        assertEquals(listOf(0f, 0f, 120f, 80f), listOf(fill.left, fill.top, fill.right, fill.bottom))
        assertEquals(Color.BLACK, fill.paint.color)
        val hole = drawn.getDrawnCircle(0)
        assertEquals(listOf(60f, 40f, 25f), listOf(hole.centerX, hole.centerY, hole.radius))
        assertEquals(Color.TRANSPARENT, hole.paint.color)
    }

    @Test
    fun onlyTouchesInsideARoundRectHolePassToTheWindowBelow() {
        // The activity's content view counts every touch it gets and consumes it, and idling the
        // main looper lets that window finish setting up before touches arrive.
        val below = Robolectric.buildActivity(Activity::class.java).setup().get()
        var touches = 0
        below.setContentView(View(below).apply { setOnTouchListener { _, _ -> touches++; true } })
        shadowOf(Looper.getMainLooper()).idle()
        val view = ShapeOverlayView(ApplicationProvider.getApplicationContext())
        // The overlay passes allowed touches on to this window, so the counter only moves for
        // touches the overlay lets through.
        view.setWindow(below.window)
        // A RoundRect of 100 by 60 centred at 200,100 covers y 70 to 130 as well as the x range
        // given below.
        view.setShape(200f, 100f, ShapeOverlayView.Shape.RoundRect(100, 60))

        // The hole spans x 150 to 250: x 120 is on the black overlay.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 100f, 0))
        assertEquals(0, touches)
        // 200,100 is the hole's centre, so this single DOWN reaches the counting view exactly
        // once.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 100f, 0))
        assertEquals(1, touches)
    }
}
