/*
 * Builds and shows AppCompat alert dialogs for messages, confirmations, yes/no/cancel choices,
 * list selection, text entry, date picking and time picking. The public helpers mostly hand off to
 * private builders (yesNoCancel, askText, askTime, onOkCancelWithUrl). Those builders turn the
 * platform's DialogInterface button ids into this object's result codes before calling the
 * caller's lambda, so answers arrive only through handlers run on clicks. Some entry points first
 * check isNotAvailable and return null instead of a dialog. Most paint the window with the
 * colorBkgPopup attribute between create() and show().
 */
package com.renvabex.tochki.util.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.extractUrl
import com.renvabex.tochki.util.asHtmlSpanned
import com.renvabex.tochki.util.getDialogPreferredPaddingFromAttribute
import com.renvabex.tochki.util.mtxToHtml
import com.renvabex.tochki.util.isNotAvailable
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.showKeyboard
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.log.Logs
import java.io.File
import java.util.Calendar
import java.util.regex.Pattern

object Dialog {

    /**
     * CUSTOM_OK is what selectFromList reports for the positive button when a custom button text
     * was given. CANCEL is what neutral buttons report, and being negative it cannot be mistaken
     * for a list index.
     */
    const val CUSTOM_OK  = -100
    const val CANCEL     = -1

    /**
     * YES and OK share the value 1. YES is only compared within yesNoCancel callers and OK only
     * within askText and askTime callers, so the two never meet.
     */
    const val YES        = 1
    const val NO         = 2

    const val OK         = 1

    /**
     * Returns null and logs, without showing anything, when the context is not available.
     * Otherwise the dialog has a single close button that only dismisses it.
     */
    fun ok(context:Context, message:CharSequence):AlertDialog? {
        if (context.isNotAvailable()) {
            Logs.e("Dialog", "Can't create dialog - context is not available! activity: ${context as Activity}")
            return null
        }
        val b = AlertDialog.Builder(context)
        b.setMessage(message)
        b.setPositiveButton(R.string.ok_close) { dialog, _ -> dialog.dismiss() }
        val dlg = b.create()
        // The window is reached through the created dialog, so the popup background is set after
        // create() and before show().
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    fun ok(
        context:Context,
        message:String,
        comment:String) : AlertDialog {
        val b = AlertDialog.Builder(context)
        val string = SpannableString("$message\n\n$comment")
        val color = context.colorFromAttr(R.attr.textColorSecondary)
        // The span starts right after the message and runs to the end. For example, "Saved" plus
        // "Retry later" gives "Saved\n\nRetry later", 18 characters, and characters 5 to 18 (the
        // blank line and the comment) take the secondary color while the message keeps the default
        // one.
        string.setSpan(ForegroundColorSpan(color), message.length, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setMessage(string)
        b.setPositiveButton(R.string.ok_close) { dialog, _ -> dialog.dismiss() }
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /**
     * The handler runs after dismiss(), and only from the button. Closing the dialog with back
     * never calls it.
     */
    fun ok(context:Context, title:String, message:CharSequence, handler: (() -> Unit)? = null) : AlertDialog {
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        b.setMessage(message)
        b.setPositiveButton(R.string.ok_close) { dialog, _ ->
            dialog.dismiss()
            handler?.invoke()
        }
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /**
     * Same as the titled ok() except that the button uses the ok_ok label.
     */
    fun onOk2(context:Context, title:String, message:CharSequence, handler: (() -> Unit)? = null) : AlertDialog {
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        b.setMessage(message)
        b.setPositiveButton(R.string.ok_ok) { dialog, _ ->
            dialog.dismiss()
            handler?.invoke()
        }
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /**
     * Passing a null comment shows the message plain, and this variant also gets a Cancel button
     * that does nothing.
     */
    fun onOk(context:Context, title:String, message:String, handler:()->Unit) : AlertDialog {
        return onOk(context, title, message, null, handler)
    }

    /**
     * The handler runs after an explicit dismiss(). Unlike most builders here, no popup background
     * is applied.
     */
    fun onOk2(context:Context, title:String, message:String, comment:String?, handler:()->Unit) : AlertDialog {
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        setMessageAndComment(context, b, message, comment)
        b.setPositiveButton(context.getString(R.string.ok_ok)) { dialog, _ ->
            dialog.dismiss()
            handler()
        }
        val dlg = b.create()
        dlg.show()
        return dlg
    }

    /**
     * Only the positive button runs the handler. The neutral Cancel relies on the builder's
     * default auto-dismiss and calls nothing.
     */
    fun onOk(context:Context, title:String, message:String, comment:String?, handler:()->Unit) : AlertDialog {
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        setMessageAndComment(context, b, message, comment)
        b.setPositiveButton(context.getString(R.string.ok_ok)) { _, _ -> handler()}
            .setNeutralButton(context.getString(R.string.cancel)) { _, _ -> }
        val dlg = b.create()
        dlg.show()
        return dlg
    }

    /**
     * buttonsText index 0 labels the positive button and index 1 the neutral one, and each null
     * entry falls back to a string resource. The handler gets true or false. Back-dismissal calls
     * nothing, because no cancel listener is set.
     */
    fun onOkCancel(context:Context, title:String, message:CharSequence, buttonsText:Array<String?>? = null, handler:(Boolean)->Unit) : AlertDialog? {
        if (context.isNotAvailable()) {
            Logs.e("Dialog", "Can't create dialog - context is not available! activity: ${context as Activity}")
            return null
        }
        val urls = message.toString().extractUrl()
        // A message in which extractUrl finds something is rebuilt as a clickable-link view. The
        // returned array is then read by index 0 to 3 in onOkCancelWithUrl.
        if (urls != null) return onOkCancelWithUrl(context, title, urls, buttonsText, handler)

        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        b.setMessage(message)
        b.setPositiveButton(buttonsText?.get(0) ?: context.getString(R.string.ok_ok)) { _, _ -> handler(true)}
            .setNeutralButton(buttonsText?.get(1) ?: context.getString(R.string.cancel)) { _, _ -> handler(false)}
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /*** msg with url ***/

    private fun onOkCancelWithUrl(c:Context, title:String, strings:Array<String>,
        ok_cancelText:Array<String?>? = null, actionAtEnd: (Boolean)->Unit) : AlertDialog? {
        // Same buttons and handler contract as onOkCancel, but the message is a TextView built
        // from the four-part string array instead of plain dialog text.
        if (c.isNotAvailable()) {
            Logs.e("Dialog", "Can't create dialog - context is not available! activity: ${c as Activity}")
            return null
        }

        // strings[1] is the shown link text, strings[2] the link target
        val v = TextView(c)
        val regex = strings[1]
        val link = strings[2]
        // The visible text joins parts 0, 1 and 3, leaving out the target. The result goes through
        // mtxToHtml and asHtmlSpanned before display.
        v.text = ((strings[0] + regex + strings[3]).mtxToHtml).asHtmlSpanned
        // Without LinkMovementMethod, taps on link spans would not be dispatched and the link
        // would not open.
        v.movementMethod = LinkMovementMethod.getInstance()
        // The link text is matched literally, so every occurrence of it in the view becomes a
        // link.
        val pattern = Pattern.compile(Pattern.quote(regex))
        // The TransformFilter ignores the matched text and always returns strings[2], so every
        // match points at the same target. No scheme prefix is given.
        Linkify.addLinks(v, pattern, null, null, Linkify.TransformFilter { match, url -> link })

        val px = c.getDialogPreferredPaddingFromAttribute()
        // Top and sides get the dialog's preferred padding, and the bottom gets none.
        v.setPadding(px, px, px, 0)

        val b = AlertDialog.Builder(c)
        b.setTitle(title)
        b.setView(v)
        b.setPositiveButton(ok_cancelText?.get(0) ?: c.getString(R.string.ok_ok)) { _, _ -> actionAtEnd(true)}
            .setNeutralButton(ok_cancelText?.get(1) ?: c.getString(R.string.cancel)) { _, _ -> actionAtEnd(false)}
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(c.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /*** msg with url ***/

    fun onYesNoCancel(title:String, message:String, context:Context, buttonsText:Array<String?>? = null, handler:()->Unit) : AlertDialog? = yesNoCancel(title, message, null, context, true, buttonsText) { answer -> when(answer) { YES -> handler() }}

    /**
     * No neutral button is added. Only Yes runs the handler, and No simply closes.
     */
    fun onYesNo(title:String, message:String, context:Context, buttonsText:Array<String?>? = null, handler:()->Unit) : AlertDialog? = yesNoCancel(title, message, null, context, false, buttonsText) { answer -> when(answer) { YES -> handler() }}

    /**
     * Since cancel is false, CANCEL can never arrive, so the else branch covers only No.
     */
    fun onYesNoResult(title:String, message:String, context:Context, handler:(Boolean) -> Unit) : AlertDialog? = yesNoCancel(title, message, null, context, false) { answer -> when(answer) { YES -> handler(true) else -> handler(false) }}

    /**
     * Shows the comment under the message in the secondary color and adds a Cancel button. Only
     * Yes calls the handler.
     */
    fun onYesNoCancelWithComment(title:String, message:String, comment:String, context:Context, handler:()->Unit) : AlertDialog? = yesNoCancel(title, message, comment, context, true) { answer -> when(answer) { YES -> handler() }}

    /**
     * The title is empty, and the image file is loaded into ivPhoto through
     * Draw.setImageWithGlide. Only the positive button calls the handler.
     */
    fun onYesNoWithImage(message:String, imageFile: File, context:Context, buttonsText:Array<String?>? = null, handler:()->Unit) : AlertDialog {
        val b = AlertDialog.Builder(context)
        b.setTitle("")
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.yes_no_image_dialog, null)
        v.findViewById<TextView>(R.id.tvMessage).text = message
        val iv = v.findViewById<ImageView>(R.id.ivPhoto)
        Draw.setImageWithGlide(iv, imageFile)
        val px = context.getDialogPreferredPaddingFromAttribute()
        v.setPadding(px, px, px, 0)
        b.setView(v)

        fun actionAtEnd(which: Int) { when (which) { DialogInterface.BUTTON_POSITIVE -> handler() }}

        b.setPositiveButton(buttonsText?.get(0) ?: context.getString(R.string.yes)) { _, which -> actionAtEnd(which)}
            .setNegativeButton(buttonsText?.get(1) ?: context.getString(R.string.no)) { _, which -> actionAtEnd(which)}
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /**
     * Gives a three-way result: true for Yes, false for No, null for Cancel. Back-dismissal
     * reports nothing.
     */
    fun onYesNoCancelResult(title:String, message:String, context:Context, handler:(Boolean?) -> Unit) : AlertDialog? = yesNoCancel(title, message, null, context, true) {
        when(it) {
            YES -> handler(true)
            NO -> handler(false)
            else -> handler(null)
        }
    }

    /**
     * A null comment leaves the message as plain text. Otherwise the comment is appended after a
     * blank line and colored from the message's end onward.
     */
    private fun setMessageAndComment(c:Context, b:AlertDialog.Builder, msg:String, comment:String?) {
        if (comment == null) b.setMessage(msg)
        else {
            val string = SpannableString("$msg\n\n$comment")
            val color = c.colorFromAttr(R.attr.textColorSecondary)
            string.setSpan(ForegroundColorSpan(color), msg.length, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setMessage(string)
        }
    }

    /**
     * When cancel is true, a non-null yn_ynText needs three entries (index 2 labels the neutral
     * button). Otherwise it needs two.
     */
    private fun yesNoCancel(title:String,
        msg:String,
        comment:String?,
        c:Context,
        cancel:Boolean,
        yn_ynText:Array<String?>? = null,
        actionAtEnd:(Int)->Unit) : AlertDialog {
        val b = AlertDialog.Builder(c)
        b.setTitle(title)
        setMessageAndComment(c, b, msg, comment)

        // Maps the clicked button to YES, NO or CANCEL. Any other id is dropped silently.
        fun actionAtEndOnDialog(which: Int) { when (which) {
            DialogInterface.BUTTON_POSITIVE -> actionAtEnd(YES)
            DialogInterface.BUTTON_NEGATIVE -> actionAtEnd(NO)
            DialogInterface.BUTTON_NEUTRAL -> actionAtEnd(CANCEL)
        }}

        b.setPositiveButton(yn_ynText?.get(0) ?: c.getString(R.string.yes)) { _, which -> actionAtEndOnDialog(which)}
            .setNegativeButton(yn_ynText?.get(1) ?: c.getString(R.string.no)) { _, which -> actionAtEndOnDialog(which)}
        // The neutral button is added only when cancel is true, so CANCEL cannot occur otherwise.
        if (cancel) b.setNeutralButton(yn_ynText?.get(2) ?: c.getString(R.string.cancel)) { _, which -> actionAtEndOnDialog(which)}
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(c.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    /**
     * selectedItem is a captured var shared by the choice listener and the button handler. A
     * negative defChecked is clamped, so -1 preselects item 0. No popup background is applied, and
     * dimBehind=false removes the dim behind the dialog before it is shown.
     */
    fun selectFromList(title:String, list:Array<String>, context:Context, defChecked:Int = 0, fastSelect:Boolean = false, okButtonText: String? = null, dimBehind:Boolean = true, handler:(Int)->Unit) :AlertDialog {
        var selectedItem = if (defChecked < 0) 0 else defChecked
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        b.setSingleChoiceItems(list, selectedItem) { _, i ->
            selectedItem = i
            // With fastSelect, each tap reports its index while the dialog stays open, so the
            // handler can run several times and once more on OK.
            if (fastSelect) handler(selectedItem)
        }

        fun actionAtEnd(which:Int) { when (which) {
            // With okButtonText "Apply", pressing it reports CUSTOM_OK (-100) rather than the
            // index. With no custom text, picking the third row and pressing OK reports 2.
            DialogInterface.BUTTON_POSITIVE -> if (okButtonText != null) handler(CUSTOM_OK) else handler(selectedItem)
            DialogInterface.BUTTON_NEUTRAL -> handler(CANCEL)
        }}

        b.setPositiveButton(okButtonText ?: "OK", { _, which -> actionAtEnd(which) })
            .setNeutralButton(context.getString(R.string.cancel), { _, which -> actionAtEnd(which) })
        val dlg = b.create()
        if (!dimBehind) dlg.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dlg.show()
        return dlg
    }

    fun multiSelectFromList(title:String, list:Array<String>, checkedListOnStart:BooleanArray?, context:Context, handler:(BooleanArray?)->Unit) :AlertDialog {
        // When checkedListOnStart is given, it is the same array that the listener writes into.
        // The caller's array therefore reflects the toggles even after Cancel, which reports null.
        val checkedList = checkedListOnStart ?: BooleanArray(list.size)
        val b = AlertDialog.Builder(context)
        b.setTitle(title)
        b.setMultiChoiceItems(list, checkedList, {_, i, isChecked -> checkedList[i] = isChecked})

        fun actionAtEnd(which:Int) { when (which) {
            DialogInterface.BUTTON_POSITIVE -> handler(checkedList)
            DialogInterface.BUTTON_NEUTRAL -> handler(null)
        }}

        b.setPositiveButton("OK", { _, which -> actionAtEnd(which) })
            .setNeutralButton(context.getString(R.string.cancel), { _, which -> actionAtEnd(which) })
        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()
        return dlg
    }

    // TEXT -------------------------------------------------------------------------

    fun onOkText(title:String, message:String, text:String, inputTypeFlags:Int = 0, buttonsText: Array<String?>? = null, warnIfEmpty:String? = null, context:Context, handler:(String)->Unit) : AlertDialog {
        // Only OK forwards the entered text, and Cancel is ignored.
        return askText(title, message, text, inputTypeFlags, buttonsText, warnIfEmpty, context) { answer, input -> when(answer) { OK -> handler(input) }}
    }

    private fun askText(title:String, msg:String, querytext:String, inputTypeFlags:Int, yn_ynText:Array<String?>? = null, warnIfEmpty:String?, c:Context, actionAtEnd:(Int, String)->Unit) : AlertDialog {
        val b = AlertDialog.Builder(c)
        b.setTitle(title)
        b.setMessage(msg)
        val inflater = LayoutInflater.from(c)
        val v = inflater.inflate(R.layout.select_text_dialog, null)
        val input = v.findViewById<EditText>(R.id.etText)
        val clear = v.findViewById<ImageView>(R.id.ivClear)
        // Sets the clear icon and its click behavior before the text is filled in.
        clearButtonPrepare(clear, input)

        // TYPE_CLASS_TEXT is always ORed in, so inputTypeFlags only needs the variation or flag
        // bits.
        input.inputType = inputTypeFlags or InputType.TYPE_CLASS_TEXT
        // The text is set before the watcher is attached, so this initial fill triggers no
        // animated toggle. The unanimated call after it sets the starting visibility.
        input.setText(querytext)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s:CharSequence, start:Int, count:Int, after:Int) {}
            override fun onTextChanged(s:CharSequence, start:Int, before:Int, count:Int) {}
            override fun afterTextChanged(s:Editable) {
                clearButtonShowOrHide(clear, input.text.isNotEmpty(), true)
            }
        })
        clearButtonShowOrHide(clear, input.text.isNotEmpty(), false)

        val px = c.getDialogPreferredPaddingFromAttribute()
        v.setPadding(px, 0, px, 0)
        b.setView(v)

        val positiveName = yn_ynText?.get(0) ?: c.getString(R.string.ok_ok)
        // The negative label falls back to the cancel string whenever the array has fewer than two
        // entries.
        val negativeName = if (yn_ynText != null && yn_ynText.size > 1) yn_ynText[1] else c.getString(R.string.cancel)

        // This empty listener only makes the button exist. getButton() returns null before show(),
        // which is why the real listener is attached afterwards.
        b.setPositiveButton(positiveName) { _, which -> }
        b.setNeutralButton(negativeName) { _, which -> actionAtEnd(CANCEL, "") }

        val dlg = b.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(c.colorFromAttr(R.attr.colorBkgPopup)))
        dlg.show()

        // replaced after show() so the dialog stays open while the text is blank
        val positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            val text = input.text.toString()
            // isBlank also rejects whitespace-only input. The toast shows and the dialog stays
            // open. With warnIfEmpty null, empty text is accepted.
            if (warnIfEmpty != null && text.isBlank()) c.toast(warnIfEmpty)
            else {
                actionAtEnd(OK, text)
                dlg.dismiss()
            }
        }
        return dlg
    }

    /*** CLEAR BUTTON ***/

    fun clearButtonShowOrHide(iv: ImageView, show: Boolean, animated:Boolean) = iv.showOrHide(show = show, animated = animated)

    /**
     * Tints and sets the close icon. Listeners are attached only when etv is an EditText. An
     * isEnabledClear result of false disables both click and long click, and the long click then
     * returns false so the event is not consumed.
     */
    fun clearButtonPrepare(iv:ImageView, etv:View?, isEnabledClear: (() -> Boolean)? = null) {

        iv.context.drawableFromRes(R.drawable.ic_close)?.let { it.setTintExt(iv.context.colorFromRes(R.color.icons_default_color)); iv.setImageDrawable(it)}
        if (etv == null || etv !is EditText) return

        iv.setOnClickListener {
            if (isEnabledClear != null && !isEnabledClear()) {}
            else if (etv.lineCount == 1 && etv.text.length <= 25) {
                etv.text.clear()
                etv.showKeyboard()
            } else {
                etv.context.toast(etv.context.getString(R.string.press_and_hold_clear_large_text))
            }
        }
        // A long press clears text of any length.
        iv.setOnLongClickListener {
            if (isEnabledClear != null && !isEnabledClear()) false
            else {
                etv.text.clear()
                etv.showKeyboard()
                true
            }
        }
    }

    // DATE / TIME PICKERS

    fun onDateSelect(context: Context, title: String, selectedMs: Long, sinceMs: Long, tillMs: Long, handler: (Long?) -> Unit): AlertDialog {
        // lateinit lets the date listener dismiss a dialog that is created further down. This
        // works because the listener can only fire after show().
        lateinit var calendarAlert: AlertDialog
        val inflater = LayoutInflater.from(context)
        val calendarView = inflater.inflate(R.layout.select_date, null)
        val cal = calendarView.findViewById<CalendarView>(R.id.cvCalendar)
        // minDate and maxDate bound what can be picked.
        cal.date = selectedMs
        cal.minDate = sinceMs
        cal.maxDate = tillMs

        // Tapping a day reports it at local midnight and closes at once, with no confirm step. The
        // month is 0-based in both CalendarView and Calendar, so it is passed straight through: a
        // tap on 5 March gives month 2, which Calendar reads as March.
        cal.setOnDateChangeListener { calendarView, year, month, dayOfMonth ->
            val newCal = Calendar.getInstance()
            newCal.set(Calendar.YEAR, year)
            newCal.set(Calendar.MONTH, month)
            newCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            newCal.set(Calendar.HOUR_OF_DAY, 0)
            newCal.set(Calendar.MINUTE, 0)
            newCal.set(Calendar.SECOND, 0)
            newCal.set(Calendar.MILLISECOND, 0)

            val dateInMillis = newCal.timeInMillis

            handler(dateInMillis)
            calendarAlert.dismiss()
        }

        val builder = AlertDialog.Builder(context)
        builder.setView(calendarView)
        // Today reports RTime.startOfDay(RTime.exact) without looking at the calendar.
        builder.setNegativeButton(R.string.today) { _, _ -> handler(RTime.startOfDay(RTime.exact)) }
        // Both the Cancel button and a back-cancel report null. A button click dismisses the
        // dialog rather than cancelling it, so the cancel listener does not fire a second time.
        builder.setNeutralButton(R.string.cancel) { dialog, which -> handler(null) }
        calendarAlert = builder.create()
        calendarAlert.setOnCancelListener { handler(null) }
        calendarAlert.setTitle(title)
        calendarAlert.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
        calendarAlert.show()

        return calendarAlert
    }

    /**
     * Returns null when the context is unavailable. The handler receives "HH:mm" only on OK.
     */
    fun onOkTime(title:String?, time:String, context:Context, handler:(String)->Unit) : AlertDialog? {
        return askTime(title, time, context) { answer, text -> when(answer) { OK -> handler(text) }}
    }

    private fun askTime(title:String?, time:String, c:Context, actionAtEnd:(Int, String)->Unit) : AlertDialog? {
        if (c.isNotAvailable()) {
            Logs.e("Dialog", "askTime() - Can't create dialog - context is not available! activity: ${c as Activity}")
            return null
        }
        val b = AlertDialog.Builder(c)
        b.setTitle(title)

        val tp = TimePicker(c)
        tp.setIs24HourView(true);
        // Times shorter than four characters fall back to "0000". Null hour or minute from
        // extractHHmm become 0.
        val t = if (time.isEmpty() || time.length < 4) "0000" else time
        val (hh, mm) = RTime.extractHHmm(t)
        // setHour and setMinute exist from API 23. Older releases use the deprecated currentHour
        // and currentMinute properties.
        if (Build.VERSION.SDK_INT >= 23) {
            tp.setHour(hh ?: 0)
            tp.setMinute(mm ?: 0)
        } else {
            tp.currentHour = hh ?: 0
            tp.currentMinute = mm ?: 0
        }

        // The FrameLayout wrapper is what gives the picker horizontal dialog padding.
        val l = FrameLayout(c)
        val px = c.getDialogPreferredPaddingFromAttribute()
        l.setPadding(px, 0, px, 0)
        l.addView(tp)
        b.setView(l)

        fun actionAtEnd(which: Int) { when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                var h = if (Build.VERSION.SDK_INT >= 23) tp.hour else tp.currentHour
                var m = if (Build.VERSION.SDK_INT >= 23) tp.minute else tp.currentMinute
                // Prepending "0" and keeping the last two characters zero-pads each value: 7 gives
                // "07", and 13 gives "013" then "13". Hour 7 and minute 5 therefore produce
                // "07:05".
                val hh = ("0" + h).takeLast(2)
                val mm = ("0" + m).takeLast(2)
                actionAtEnd(OK, "$hh:$mm")
            }
            DialogInterface.BUTTON_NEUTRAL -> actionAtEnd(CANCEL, "")
        }}

        // No popup background is set on this dialog.
        b.setPositiveButton("OK") { _, which -> actionAtEnd(which) }
        b.setNeutralButton(c.getString(R.string.cancel)) { _, which -> actionAtEnd(which) }
        val dlg = b.create()
        dlg.show()
        return dlg
    }

}
