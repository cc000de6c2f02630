/*
 * Run on the UI thread, it clears the dialog's packing state by hiding the packing bar and
 * emptying the progress comment. Views not found by id are skipped.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R

internal class SendLogDialogReset(
    private val dialog: AlertDialog
) : (Context) -> Unit {

    override fun invoke(uiContext: Context) {
        dialog.findViewById<View>(R.id.pbPacking)?.visibility = View.GONE
        dialog.findViewById<TextView>(R.id.tvProgressComment)?.text = ""
    }
}
