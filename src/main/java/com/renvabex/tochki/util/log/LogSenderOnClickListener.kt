package com.renvabex.tochki.util.log

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Click listener that holds the text fields, anchor view, status view, dialog and send type given
 * at construction, and passes them together with the clicked view to LogSender.handleSendClick on
 * every click.
 */
internal class LogSenderOnClickListener(
    val textField: EditText,
    val context: Context?,
    val secondTextField: EditText?,
    val anchorView: View,
    val type: LogSender.SendDataType,
    val statusView: TextView,
    val dialog: AlertDialog?
) : View.OnClickListener {

    override fun onClick(v: View) {
        LogSender.handleSendClick(
            textField,
            context,
            secondTextField,
            anchorView,
            type,
            statusView,
            dialog,
            v
        )
    }
    }
