/*
 * Shows a dialog for entering a six-digit invitation code and reports the result through a
 * callback, passing either the entered text or null when the user cancels. Local variables inside
 * open hold the state shared by the lambdas: the wrong-value highlight, the hidden internal-code
 * mode and the tap counter. Each text change is reformatted by the watcher. The clipboard is
 * scanned once to prefill a code. Both the keyboard Done action and the OK button go through
 * getAndCheckCode before the handler is called.
 */
package com.renvabex.tochki.invitation

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.renvabex.tochki.R
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.insert
import com.renvabex.tochki.util.onlyDigits
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.shake
import com.renvabex.tochki.util.showKeyboard
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.ui.Dialog

object DialogInvitationCode {
    private const val CODE_LENGTH = 6
    private const val CODE_DELIMITER_POSITION = 3

    private fun getDigits(digits: String) =
        digits.onlyDigits(CODE_LENGTH + 1)

    /**
     * Takes the digits from getDigits and puts a dash at index 3, so a six-digit code is shown in
     * two groups of three.
     */
    internal fun toCodeFormat(code: String) =
        getDigits(code).insert(CODE_DELIMITER_POSITION, "-")

    fun open(context: Context, handler: (String?) -> Unit): AlertDialog {
        // These locals are captured by every listener below and live as long as the dialog.
        var highlightInternalCode = false
        var highlightWrongValueMode = false
        // Assigned before the dialog is shown, so the listeners that read it can only run after it
        // is set.
        lateinit var dialog: AlertDialog
        var clickCounter = 0
        var lastClickTime = 0L


        // With internal mode on and at least one digit present, returns the raw text prefixed with
        // "*". Otherwise a six-digit value is returned unchanged, dash included. Any other input
        // turns on the wrong-value mode, tints the field red and returns null.
        fun getAndCheckCode(text: EditText, checkShake: Boolean): String? {
            var value: String? = text.text.toString()
            if (highlightInternalCode && getDigits(value!!).isNotEmpty())
                value = "*$value"
            else if (getDigits(value!!).length == CODE_LENGTH) {
                // Restores the valid tint only after a failed check has turned the field red.
                if (highlightWrongValueMode)
                    text.background.setTintExt(context.colorFromRes(R.color.color_highlight_valid_value))
            } else {
                highlightWrongValueMode = true
                text.background.setTintExt(Color.RED)
                if (checkShake)
                    text.shake()
                value = null
            }
            return value
        }

        val view = LayoutInflater.from(context).inflate(R.layout.invitation_enter_code_dialog_layout, null)
        val etCode = view.findViewById<EditText>(R.id.etCode)

        val ivClear = view.findViewById<ImageView>(R.id.ivClear)
        Dialog.clearButtonPrepare(ivClear, null)
        ivClear.setOnClickListener {
            etCode.text.clear()
            etCode.showKeyboard()
            // Once a check has failed, the emptied field is rechecked at once so its tint follows
            // the new text.
            if (highlightWrongValueMode)
                getAndCheckCode(etCode, false)
        }

        val textEditWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    val cs = s.toString()
                    // Replacing the editable runs this method again. That second pass finds the
                    // text already formatted, so the recursion stops.
                    val cf = toCodeFormat(cs)
                    if (cf != cs)
                        s.replace(0, s.length, cf)

                    // After the first failed check, each edit re-validates silently, without a
                    // shake, so the tint turns valid as soon as six digits are present.
                    if (highlightWrongValueMode)
                        getAndCheckCode(etCode, false)
                }
                Dialog.clearButtonShowOrHide(ivClear, etCode.text.isNotEmpty(), true)

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        }

        val message = view.findViewById<TextView>(R.id.tvDescription)
        message.text = context.getString(R.string.invitation_code_dialog_comment)

        // Look for a code in the clipboard: consecutive digits, with at most one
        // separating character allowed after the first three digits
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            val primaryClip = clipboard.primaryClip
            if (primaryClip != null) {
                val itemAt = primaryClip.getItemAt(0)
                if (itemAt != null) {
                    val text = itemAt.text
                    if (text != null) {
                        val stext = text.toString()
                        if (stext != null) {
                            var s = ""
                            var delimiter = 0
                            // The scan builds a run of digits in s, while delimiter holds the
                            // index of the last accepted digit. For "123-456", the digits 1, 2 and
                            // 3 build "123" and the dash is skipped. The 4 lies two positions
                            // after the 3 and is accepted because s has exactly three digits. 5
                            // and 6 then complete "123456". For "12 34", the 3 comes after a gap
                            // while s has only two digits, so the run restarts at "3".
                            for (i in 0 until stext.length) {
                                val c = stext[i]
                                if (c.isDigit()) {
                                    if (s == "") {
                                        s = c.toString()
                                        delimiter = i
                                    } else
                                        when (i - delimiter) {
                                            1 -> {
                                                s += c.toString()
                                                delimiter = i
                                            }
                                            2 -> {
                                                if (s.length == 3) {
                                                    s += c.toString()
                                                    delimiter = i
                                                } else {
                                                    s = c.toString()
                                                    delimiter = i
                                                }
                                            }
                                            else -> {
                                                s = c.toString()
                                                delimiter = i
                                            }
                                        }

                                    // The first run that reaches six digits fills the field and
                                    // ends the scan.
                                    if (s.length == CODE_LENGTH) {
                                        etCode.setText(toCodeFormat(s))
                                        // The toast is posted to the view's queue rather than
                                        // shown during setup.
                                        etCode.post {
                                            val entry = context.getString(R.string.invitation_code_pasted_from_clipboard)
                                            context.toast(entry)
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        etCode.setOnEditorActionListener { textView, i, keyEvent ->
            when (i) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done only returns true after a valid code has been handed to the handler and
                    // the dialog closed. A null result falls through to false.
                    val result = getAndCheckCode(etCode, true)
                    if (result != null) {
                        handler(result)
                        dialog.dismiss()
                        return@setOnEditorActionListener true
                    }
                }
            }
            false
        }

        // Deleting the delimiter also removes the digit before it
        etCode.setOnKeyListener { _, keyCode, _ ->

            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {

                    if (etCode.text.lastOrNull() == '-') {
                        // The watcher is detached so the shortened text is not passed back through
                        // toCodeFormat.
                        etCode.removeTextChangedListener(textEditWatcher)

                        val value = etCode.text.take(etCode.text.length - 1)
                        etCode.setText(value)

                        etCode.addTextChangedListener(textEditWatcher)

                        // setText puts the cursor at the start, so it is moved back to the end for
                        // further typing.
                        etCode.setSelection(etCode.text.length)

                        // Returning true consumes the delete key, so the key's own deletion does
                        // not also run.
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        etCode.addTextChangedListener(textEditWatcher)

        // Five quick taps switch on the internal code mode
        etCode.setOnClickListener {

            if (!highlightInternalCode) {
                // A tap more than 600 ms after the previous one restarts the count at 1. Five taps
                // in a row, each within 600 ms of the one before, turn on internal mode.
                clickCounter = if (SystemClock.uptimeMillis() - lastClickTime > 600) 1 else clickCounter + 1
                lastClickTime = SystemClock.uptimeMillis()
                if (clickCounter == 5) {
                    highlightInternalCode = true
                    etCode.background.setTintExt(context.colorFromRes(R.color.color_highlight_valid_value))
                }
            }
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        // The empty listener only makes the button exist. Its real click handling is attached
        // after show().
        builder.setPositiveButton("OK") { _, _ -> }
        builder.setNeutralButton(R.string.cancel) { _, _ -> handler(null) }
        dialog = builder.create()

        // Back or an outside tap reports null, just like the neutral button.
        dialog.setOnCancelListener {
            handler(null)
        }
        // Sets the clear button's first visibility, which may reflect a code pasted from the
        // clipboard.
        Dialog.clearButtonShowOrHide(ivClear, etCode.text.isNotEmpty(), false)
        dialog.setTitle(context.getString(R.string.invitation_code_title))
        dialog.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dialog.show()
        // Replacing the listener after show() stops the dialog from closing on an invalid code. It
        // only dismisses once getAndCheckCode returns a value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val check = getAndCheckCode(etCode, true)
            if (check != null) {
                dialog.dismiss()
                handler(check)
            }
        }
        // show soft keyboard for EditText
        view.findViewById<EditText>(R.id.etCode).requestFocus()
        // Keeps the soft keyboard open while the dialog is shown.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        return dialog
    }
}
