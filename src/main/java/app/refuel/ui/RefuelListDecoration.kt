package app.refuel.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fr.sylelin.android.R

/**
 * Spacing and dividers of the refuels list: a gap above each group header but the first, and the
 * theme's list divider between two refuels of the same group.
 */
class RefuelListDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val groupSpacing: Int = context.resources.getDimensionPixelSize(R.dimen.tabs_padding)

    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position > 0 && isGroupHeader(parent, position)) {
            outRect.top = groupSpacing
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            // No divider under a header, nor above the next group's header.
            if (isGroupHeader(parent, position) || isGroupHeader(parent, position + 1)) continue
            val top = child.bottom + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + divider.intrinsicHeight.coerceAtLeast(1))
            divider.draw(c)
        }
    }

    private fun isGroupHeader(parent: RecyclerView, position: Int): Boolean {
        val adapter = parent.adapter as? RefuelListAdapter ?: return false
        return position < adapter.itemCount && adapter.isGroupHeader(position)
    }
}
