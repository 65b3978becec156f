/*
 * Moves the start compound drawable of a text view up from its default vertical centre toward the
 * top, resetting its bounds just before each normal draw.
 */
package fr.sylelin.android.about.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

internal class DrawableTopStartTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private val textBounds = Rect()

    override fun onDraw(canvas: Canvas) {
        // With empty text the drawable's bounds are left as they are.
        if (!TextUtils.isEmpty(text)) {
            val compoundDrawables = compoundDrawablesRelative
            // Index 0 of the relative array is the start drawable, null when none is set.
            val drawable = compoundDrawables[0]

            drawable?.let { startDrawable ->
                paint.getTextBounds(text.toString(), 0, length(), textBounds)

                // Moves the start drawable from the vertical center towards the top of the view
                val padding = (height - startDrawable.intrinsicHeight) / 2 - paddingTop / 2

                // A negative top raises the drawable. For example, height 100, drawable 24 and
                // paddingTop 20 give padding 38 - 10 = 28, so the bounds become top -28 and bottom
                // -4.
                startDrawable.setBounds(0, -padding, startDrawable.intrinsicWidth, startDrawable.intrinsicHeight - padding)
            }
        }
        super.onDraw(canvas)
    }
}
