package app.core

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import timber.log.Timber
import fr.sylelin.android.core.view.BottomSheetView

/**
 * orientation 1 measures horizontally (margins plus width). Any other value measures vertically.
 */
class MapPadding(private var listener: Listener, private var orientation: Int = 0) {
    private var value: Int? = null
    private var anchorView: View? = null

    /**
     * Publish padding when view has been laid out or immediately if it is null
     */
    private fun publishPadding(padding: Int?) {
        // A null padding means no anchor, and getValue then reports 0.
        value = padding
        listener.onPadding()
    }

    /**
     * Wait for all layout data to be ready before compute padding
     */
    private fun awaitLayout() {
        Timber.v("waitForViewSize")

        anchorView?.let {
            if (it.isLaidOut) {
                measurePadding()
            } else {
                it.viewTreeObserver
                    .addOnGlobalLayoutListener(MapPadding.LayoutListener(it, this))
            }
        } ?: publishPadding(null)
    }


    /**
     * Value is cleared only by a null anchor, so a replaced anchor keeps the previous padding
     * until remeasured.
     */
    fun isPending() = anchorView != null && value == null

    /* Compute the padding between view and bottom presentation */
    private fun measurePadding() {
        requireNotNull(anchorView).let {
            val padding = if (it is BottomSheetView) {
                it.peekHeight
            } else {
                // Throws ClassCastException unless the anchor's layout params are
                // MarginLayoutParams.
                val params: ViewGroup.MarginLayoutParams = it.layoutParams as ViewGroup.MarginLayoutParams

                val margin: Int
                val size: Int

                // 1: measure along the width
                if (orientation == 1) {
                    // For example, margins 16 and 16 with width 300 give padding 332.
                    margin = params.leftMargin + params.rightMargin
                    size = it.measuredWidth
                } else {
                    margin = params.topMargin + params.bottomMargin
                    size = it.measuredHeight
                }
                margin + size
            }
            publishPadding(padding)
            Timber.v("> setPaddingFromView $it $value")

        }
    }

    fun getValue() = value ?: 0
    fun hasAnchor() = anchorView != null

    fun setAnchorView(view: View?) {
        anchorView = view
        awaitLayout()
    }

    override fun toString(): String {
        return "MapPadding(value=$value, anchorView=$anchorView)"
    }

    interface Listener {
        fun onPadding()
    }

    class LayoutListener(private val view: View, private val padding: MapPadding) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes with zero height leave the listener registered until the view gets a
            // height.
            if (view.height > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Measured only while this view is still the anchor; a new anchor waits for its own layout.
                if (padding.anchorView === view) padding.measurePadding()
            }
        }
    }
}
