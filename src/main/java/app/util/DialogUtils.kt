package app.util

import androidx.appcompat.app.AlertDialog

/**
 * Builds and shows the app's alert dialogs from their builders (MaterialAlertDialogBuilder and the
 * like), so every caller gets the dialog back to dismiss it later.
 */
object DialogUtils {

    /** Creates the dialog without showing it, for a DialogFragment's onCreateDialog. */
    @JvmStatic
    fun buildDialog(builder: AlertDialog.Builder): AlertDialog = builder.create()

    /** Creates the dialog and shows it at once. */
    @JvmStatic
    fun show(builder: AlertDialog.Builder): AlertDialog = buildDialog(builder).also { it.show() }
}
