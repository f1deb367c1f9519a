/*
 * A yes/no dialog: its text, the two buttons' words and what each does.
 */
package com.garravio.sdk.wallet

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity

class ConfirmDialog {
    var desc: String = ""
    var cancelText: String = ""
    var onCancel: () -> Unit = {}
    var confirmText: String = ""
    var onConfirm: () -> Unit = {}

    fun show(activity: FragmentActivity) {
        AlertDialog.Builder(activity)
            .setMessage(desc)
            .setNegativeButton(cancelText) { _, _ -> onCancel() }
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .show()
    }
}
