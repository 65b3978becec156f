package ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import fr.sylelin.android.R

/**
 * A sheet of settings shown as a bottom sheet on phones and as an alert dialog on large screens
 * (smallest width of 600 dp and more).
 *
 * Bottom sheet: the content view comes from onCreateView, its own button panel (R.id.buttonPanel)
 * stays visible, and onBottomSheetViewCreated follows onViewCreated; configureBehavior can adjust
 * the sheet's behaviour.
 * Dialog: onCreateDialogBuilder adds the dialog's buttons, the content view goes in the dialog's
 * custom area with its button panel hidden, and onDialogCreated follows once the dialog is shown
 * (its buttons exist from then on).
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    /** Whether the content shows in an alert dialog rather than in a bottom sheet. */
    protected open val isDialogMode: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!isDialogMode) {
            val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
            configureBehavior(dialog.behavior)
            return dialog
        }
        val builder = MaterialAlertDialogBuilder(requireContext())
        onCreateDialogBuilder(builder)
        val dialog = builder.create()
        dialog.setOnShowListener { shown -> onDialogCreated(shown) }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog
        if (isDialogMode && dialog is AlertDialog) {
            // The alert dialog brings its own buttons.
            view.findViewById<View>(R.id.buttonPanel)?.visibility = View.GONE
            dialog.setView(view)
        } else {
            onBottomSheetViewCreated(view, savedInstanceState)
        }
    }

    /** Adjusts the bottom sheet's behaviour; bottom sheet only. */
    open fun configureBehavior(bottomSheetBehavior: BottomSheetBehavior<FrameLayout>) {}

    /** The content view was created for the bottom sheet; bottom sheet only. */
    open fun onBottomSheetViewCreated(view: View, savedInstanceState: Bundle?) {}

    /** Sets up the alert dialog (title, buttons) before it is created; dialog only. */
    open fun onCreateDialogBuilder(materialAlertDialogBuilder: MaterialAlertDialogBuilder) {}

    /** The alert dialog is shown and its buttons exist; dialog only. */
    open fun onDialogCreated(dialog: DialogInterface) {}
}
