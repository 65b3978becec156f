/*
 * Shows a placeholder while a list row loads: a rounded rectangle whose colour swings back and
 * forth between two colours for as long as its animator runs. The companion's applyShadows puts
 * one of these on each direct child of a RecyclerView item, and removeShadows takes them off
 * again. A tag on the item view records which state the row is in, so repeated calls do nothing.
 * From API 23 the placeholder is the child's foreground. Below that it replaces the background,
 * and the old background is kept in the child's own tag until it is put back.
 */
package app.shadow

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.elevation.ElevationOverlayProvider
import com.google.android.material.elevation.SurfaceColors
import fr.sylelin.android.R

class ShadowLoadingDrawable(view: View, startColor: Int? = null, endColor: Int? = null) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val evaluator = ArgbEvaluator()

    /**
     * Used as both radii of the rounded rectangle in draw.
     */
    private val cornerRadius: Float = view.context.resources.getDimension(R.dimen.shadowLoading_cornerRadius)
    /**
     * Trimmed from the top and bottom of the bounds in onBoundsChange; the sides are left as they
     * are.
     */
    private val borderWidth: Float = view.context.resources.getDimension(R.dimen.shadowLoading_borderWidth)

    // Pulses between two colours; missing ones are derived from the view's elevation
    private val animator: ValueAnimator = run {
        // The elevation floors are scaled by density. For example, with density 2 and a parent
        // elevation of 0, start is max(0, 4) × 2 = 8 and end is max(0, 8) × 4 = 32. A higher
        // parent elevation moves both colours up.
        val density = view.context.resources.displayMetrics.density
        val overlayProvider = ElevationOverlayProvider(view.context)
        val parentElevation = overlayProvider.getParentAbsoluteElevation(view)
        val startElevation = run {
            val minStartElevation = 2f * density
            parentElevation.coerceAtLeast(minStartElevation) * 2
        }
        val start: Int = startColor ?: SurfaceColors.getColorForElevation(view.context, startElevation)
        val endElevation = run {
            val minEndElevation = 4f * density
            parentElevation.coerceAtLeast(minEndElevation) * 4
        }
        val end: Int = endColor ?: SurfaceColors.getColorForElevation(view.context, endElevation)
        // Runs 0→1 over 1000 ms, then back again, forever, so one full light-dark-light cycle
        // takes 2000 ms until stop cancels it.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { updateColor(start, end, it) }
        }
    }

    /**
     * Blends the two ARGB colours by the animated fraction, then asks for a redraw. With REVERSE
     * repeat mode, the fraction falls back towards 0 on every second pass.
     */
    private fun updateColor(start: Int, end: Int, valueAnimator: ValueAnimator) {
        val fraction = valueAnimator.animatedFraction
        paint.color = evaluator.evaluate(fraction, start, end) as Int
        invalidateSelf()
    }

    // Starts the pulse at elapsed / total of its cycle where supported
    fun start(total: Int, elapsed: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            animator.setCurrentFraction(elapsed.toFloat() / total)
        }
        animator.start()
    }

    fun stop() {
        // The paint keeps whatever colour it had at the moment of cancelling.
        animator.cancel()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    /**
     * Reported as translucent whatever the current paint colour is.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Copies the new bounds, then insets them vertically only. For example, 48 px high bounds with
     * a 4 px border width are drawn 40 px high at full width.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
        this.bounds.inset(0f, borderWidth)
    }

    companion object {

        /**
         * Runs when the item's tag is true or was never set, then marks it false, so a second call
         * is a no-op. Only direct children of the item view are visited.
         */
        fun removeShadows(holder: RecyclerView.ViewHolder) {
            val itemView = holder.itemView as ViewGroup
            if (itemView.getTag(R.id.shadow_loading) != false) {
                itemView.setTag(R.id.shadow_loading, false)

                for (i in 0 until itemView.childCount) {
                    val child = itemView.getChildAt(i)

                    // Button is a TextView, so it is tested first. Buttons never got a placeholder
                    // and never had their compound drawables hidden; they were only disabled.
                    val isButton = child is Button

                    if (!isButton) {
                        child.setWillNotDraw(false)
                        // From API 23 the foreground is cleared even if it was not a placeholder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            (child.foreground as? ShadowLoadingDrawable)?.stop()
                            child.foreground = null
                        } else {
                            // The layout's own background, kept by applyShadows, comes back.
                            (child.background as? ShadowLoadingDrawable)?.let {
                                it.stop()
                                // Reads the background that applyShadows stored under the same id
                                // on the child.
                                child.background = child.getTag(R.id.shadow_loading) as Drawable?
                            }
                        }
                    }

                    if (isButton) {
                        child.isEnabled = true

                    } else if (child is TextView) {
                        for (drawable in TextViewCompat.getCompoundDrawablesRelative(child)) {
                            if (drawable != null) {
                                // Makes the compound drawables fully opaque again after
                                // applyShadows hid them with alpha 0.
                                drawable.alpha = 255
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs unless the item is already marked true, so a row that is already showing
         * placeholders keeps its running animators. Each non-button child gets a new drawable
         * started at elapsed / total.
         */
        fun applyShadows(holder: RecyclerView.ViewHolder, total: Int, elapsed: Int) {
            val itemView = holder.itemView as ViewGroup
            if (itemView.getTag(R.id.shadow_loading) != true) {
                itemView.setTag(R.id.shadow_loading, true)

                for (i in 0 until itemView.childCount) {
                    val child = itemView.getChildAt(i)

                    val isButton = child is Button

                    if (!isButton) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            child.foreground = ShadowLoadingDrawable(child).apply { start(total, elapsed) }

                        } else {
                            // Must happen before the background is replaced, because removeShadows
                            // restores from this tag.
                            child.setTag(R.id.shadow_loading, child.background)
                            child.background = ShadowLoadingDrawable(child).apply { start(total, elapsed) }
                        }
                    }

                    if (isButton) {
                        child.isEnabled = false

                    } else if (child is TextView) {
                        for (drawable in TextViewCompat.getCompoundDrawablesRelative(child)) {
                            if (drawable != null) {
                                drawable.alpha = 0
                            }
                        }
                    }
                }
            }
        }
    }
}
