/*
 * Reads the provider record from the Providers table through RDatabase and presents it in dialogs
 * and views: name, comments, contacts and a logo. Logo updates go through dbGetAvatar, and they
 * compare the ImageView tag with avatar.toString() so an unchanged avatar is not redrawn. A
 * callback redraws the logo once a network load succeeds. An id of 0 means "no filter", and the
 * code then uses whatever row the unfiltered query yields. The object also derives a short code
 * from the provider name and saves test tracking schedules into Settings.GPS.Schedule.
 */
package com.renvabex.tochki.entities.provider

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.fromCyrillicToLat
import com.renvabex.tochki.util.getDimensionInDP
import com.renvabex.tochki.util.normalizeForFirebaseId
import com.renvabex.tochki.util.removePrefixes
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.TimeZone
import java.util.UUID
import com.renvabex.tochki.util.RTime.hhMMtoSec

object Provider {
    val LOG_TAG = className(this)

    object Id {
        const val ARCHIVE = 12L
    }

    data class ProviderInfo(
        val id: Long,
        val name: String,
        val phone: String,
        val email: String,
        val address: String,
        val site: String,
        val comments: String,
    )

    /**
     * Fills the logo with updateProvidersLogo at full width (1000 dp) and shows it in a
     * cancelable, untitled dialog that a tap on the image closes. The handler receives the dialog
     * only after it is shown.
     */
    fun showLogo(context: Context, handler: (dialog: AlertDialog) -> Unit) {
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.provider_logo_dialog_layout, null)
        val ivLogo = dialogLayout.findViewById<ImageView>(R.id.ivLogo)

        /**
         * With no avatar row the method returns early, so neither the dialog nor the handler call
         * happens.
         */
        if (!updateProvidersLogo(ivLogo, true)) { return }

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(dialogLayout)
        dialogBuilder.setCancelable(true)
        val dialog = dialogBuilder.create()
        /**
         * Requesting the window feature has to happen before show(), which is why it comes right
         * after create().
         */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                context.colorFromAttr(R.attr.colorBkgPopup)
            )
        );
        dialog.show()

        ivLogo.setOnClickListener { dialog.dismiss() }

        handler(dialog)
    }

    /**
     * Returns silently without a dialog when dbGet() finds no provider. The work-time and schedule
     * groups are initialised and then hidden, so the dialog shows only the title, logo and
     * contacts.
     */
    fun showInfoDialog(context: Context, canHide: Boolean, handler: (dialog: AlertDialog) -> Unit) {
        val pi = dbGet() ?: return
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.provider_info_dialog_layout, null)
        WorkSchedule.UI.initViewForProviderDialog(dialogLayout)
        updateTitleGroup(dialogLayout, pi.id)
        Contacts.UI.init(dialogLayout)
        Contacts.UI.update(dialogLayout, pi)
        dialogLayout.findViewById<View>(R.id.groupWorkTime).visibility = View.GONE
        dialogLayout.findViewById<View>(R.id.groupSchedule).visibility = View.GONE

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(dialogLayout)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton("OK", null)
        if(canHide) {
            // The empty lambda only adds the button; the toggle listener is attached after show()
            // so that clicking it does not dismiss the dialog.
            dialogBuilder.setNeutralButton(neutralButtonTitle(context)) { _, _ -> /* dinamicly set onClick because dismimss by default*/ }
        }
        val dialog = dialogBuilder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                context.colorFromAttr(R.attr.colorBkgPopup)
            )
        );
        dialog.show()

        // getButton needs the dialog to be shown first, so this listener is replaced here after
        // show() rather than set on the builder.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            // Flips the stored flag and relabels the button. The label names the action for the
            // new state: while the provider is shown it reads "hide".
            Settings.Main.setShowProvider(!Settings.Main.getShowProvider())
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text = neutralButtonTitle(context)
        }

        handler(dialog)
    }

    private fun neutralButtonTitle(context: Context) = if(Settings.Main.getShowProvider())
        context.getString(R.string.hide)
    else
        context.getString(R.string.show)

    /**
     * Falls back to the all-zero UUID when no row matches, when the blob is null, or when the blob
     * is not exactly 16 bytes long.
     */
    fun getAid(id: Long): UUID {
        return RDatabase
            .getInstance(MainApplication.context)
            .useSelectDef(UUID(0,0), "SELECT aid FROM Providers WHERE id=$id") { cursor ->
                val b = cursor.getBlob(0)
                if(b != null && b.size == 16)
                    UUIDx.fromBytes(b)
                else UUID(0,0)
            }
    }

    fun dbGet(id: Long = 0): ProviderInfo? {
        // An id of 0 drops the WHERE clause, so the query runs over the whole table. The leading
        // space keeps the clause separate from "Providers".
        val whereProvider = if(id != 0L) " WHERE id = $id" else ""

        return RDatabase
            .getInstance(MainApplication.context)
            .useSelect("SELECT id, name, comments, phone, address, email, site " +
                    "FROM Providers $whereProvider") {
                // Null address, email and site columns become empty strings; name, comments and
                // phone are passed through as read.
                ProviderInfo(
                    id = it.getLong(0),
                    name = it.getString(1),
                    comments = it.getString(2),
                    phone = it.getString(3),
                    address = it.getString(4) ?: "",
                    email = it.getString(5) ?: "",
                    site = it.getString(6) ?: ""
                )
            }
    }

    /**
     * The result is nullable, and getShortCode relies on that through ?.let to return null when
     * there is no row.
     */
    fun dbGetIdAndName() =
        RDatabase
            .getInstance(MainApplication.context)
            .useSelect("SELECT id, name FROM Providers", null) { c ->
               Pair(c.getLong(0), c.getString(1) ?: "")
            }

    /**
     * The name is transliterated, lowercased, normalized, stripped of company-form prefixes and
     * cut to 8 characters. Then the last two id digits are appended. Example: a cleaned name
     * "romashka_plus" with id 123456 gives "romashka" + "56" = "romashka56". A blank name with the
     * same id gives "z23456".
     */
    fun getShortCode() : String? {
        return dbGetIdAndName()?.let {
            val id = it.first
            var name = it.second.fromCyrillicToLat().lowercase()
            name = name.normalizeForFirebaseId().removePrefixes("ooo_","oao_","zao_","too_","ip_")
            // The literal is transliterated the same way as the name, so it can match text that
            // already went through fromCyrillicToLat. It runs before take(8), so the shorter "td"
            // leaves more room for the rest of the name.
            name = name.replace("торговый_дом".fromCyrillicToLat(), "td")
            name = name.take(8)

            if (name.isBlank()) "z" + id.toString().takeLast(5) else name + id.toString().takeLast(2)
        }
    }

    /**
     * Uses the same aid fallback as getAid; a null initialsText becomes an empty string.
     */
    private fun dbGetAvatar(id: Long): Avatar? {
        val whereProvider = if(id != 0L) "WHERE id = $id" else ""

        return RDatabase
            .getInstance(MainApplication.context)
            .useSelect(
                "SELECT initialsText, initialsBgColor, aid FROM Providers $whereProvider", null
            ) {
                Avatar (
                    text = it.getString(0) ?: "",
                    bgColor = it.getInt(1),
                    aid =  it.getBlob(2).let { if(it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0,0) }
                )
            }
    }

    // Saves a test tracking schedule; an offset of -1 means the device's time zone offset
    fun testUpdateTrackingSchedule(value: String) {
        // A value that matches no preset and no "period" form stays unchanged and is parsed as raw
        // schedule JSON further down.
        var scheduleJson = value

        // Each preset is a pair of offset and seven "HHMM-HHMM" day ranges. For "75", the first
        // and last entries become "0000-0000", while "77" keeps 0900-1800 there too.
        val t = when(value) {
            "75", "77" -> {
                val fst = if(value == "75") "0000-0000" else "0900-1800"
                val last = if(value == "75") "0000-0000" else "0900-1800"
                val offset = -1
                offset to arrayOf(fst, "0900-1800", "0900-1800", "0900-1800", "0900-1800", "0900-1800", last)
            }
            "78" -> {
                -1 to arrayOf("0700-2200", "0700-2200", "0700-2200", "0700-2200", "0700-2200", "0700-2200", "0700-2200")
            }
            "79" -> {
                val offset = -1
                offset to arrayOf("0500-2330", "0500-2330", "0500-2330", "0500-2330", "0500-2330", "0500-2330", "0500-2330")
            }
            "test" -> {
                val offset = -1
                offset to arrayOf("1351-2200", "0800-2200", "0800-2200", "0800-2200", "0800-2200", "0800-2200", "0800-2200")
            }
            else -> {
                // Expects "period<x>,since,till,hours". For "period,08:00,20:00,3" this gives an
                // offset of 10800 s and the range "0800-2000" for all seven days. If the first
                // field ends in '5', the first and last days get "0000-0000" instead.
                if(value.contains("period", true)) {
                    val s = value.split(",")
                    val since = s[1]
                    val till = s[2]
                    val offset = s[3].toInt() * 3600
                    val st = "$since-$till".replace(":", "")
                    val fst = if(s[0].last() == '5') "0000-0000" else st

                    offset to arrayOf(fst, st, st, st, st, st, fst)
                } else null
            }
        }
        if(t != null) {
            val offset = t.first
            val days = t.second
            // Builds a template with seven "*" placeholders, and each loop pass fills the next one
            // with replaceFirst. An offset of -1 becomes the default zone's raw offset in seconds,
            // so UTC+3 gives 10800; rawOffset leaves out daylight saving.
            scheduleJson = "{\"list\":[*,*,*,*,*,*,*],\"offset\":" + (if (offset == -1) TimeZone.getDefault().rawOffset / 1000 else offset) + "}"
            for (i in days.indices) {
                val current = days[i]
                // For "0900-1800", take(4) yields "0900" and takeLast(4) yields "1800", and both
                // are then converted to seconds.
                val sinceSec = current.take(4).hhMMtoSec
                val tillSec = current.takeLast(4).hhMMtoSec

                scheduleJson = scheduleJson.replaceFirst("*", "{\"since\":$sinceSec,\"till\":$tillSec}")
            }
        }

        val schedule = WorkSchedule.fromJsonOrNull(false, scheduleJson)
        // The schedule may be null when parsing fails. It is still saved, and it is tagged as Test
        // only when it parsed or when the input was "empty".
        Settings.GPS.Schedule.save(schedule,
            0,
            if(schedule != null || value == "empty")
                WorkSchedule.Source.Test else
                WorkSchedule.Source.AnySource
        )
    }

    /**
     * Shows the predefined "unknown user" bitmap and sets the tag to "?", so the tag no longer
     * equals the previous avatar string and the next avatar found gets drawn.
     */
    private fun setUnknownLogo(root: View) {
        val size = root.context.resources.getDimensionInDP(R.dimen.avatar_menu_size)
        val logo = Avatar.getPredefinedBitmap(defType = 2, widthDP = size) // unknown user
        val ivLogo = root.findViewById<ImageView>(R.id.ivProviderLogo)

        ivLogo.setImageBitmap(logo)
        ivLogo.tag = "?"
    }

    private fun updateProvidersLogoView(providerId: Long, root: View) {
        // An id of 0 is first resolved to the id of the row dbGet() returns, and that id is also
        // passed on to the avatar loader.
        val id = if(providerId == 0L) dbGet()?.id ?: 0L else providerId

        val avatar = dbGetAvatar(id)
        if(avatar != null) {
            val ivLogo = root.findViewById<ImageView>(R.id.ivProviderLogo)

            // The tag holds the avatar string last drawn, so repeated updates with the same avatar
            // do nothing.
            if(ivLogo.tag != avatar.toString()) {
                // has new or different avatar
                val size = root.context.resources.getDimensionInDP(R.dimen.avatar_menu_size)
                // The call returns an image to show right away and invokes the callback when a
                // network load finishes. On success the callback asks again for the now-loaded
                // bitmap and redraws it.
                val logo =
                    avatar.getBitmapOrInitials(onlyBitmap = false, widthDP = size, uidOrProviderId = id) { resp ->
                        if(resp.errMsg.isEmpty()) {
                            // get from net in background

                            ivLogo.setImageBitmap(
                                avatar.getBitmapOrInitials(
                                    onlyBitmap = false,
                                    widthDP = root.context.resources.getDimensionInDP(R.dimen.avatar_menu_size),
                                    uidOrProviderId = id
                                )
                            )
                            ivLogo.tag = avatar.toString() // mark new
                        }
                    }

                ivLogo.setImageBitmap(logo)
                ivLogo.tag = avatar.toString()
            }
        } else setUnknownLogo(root)
    }

    /**
     * A missing provider gets placeholder text, an empty comment and the unknown logo, and an
     * error is logged. A blank comment hides its view instead of showing an empty line.
     */
    private fun updateTitleGroup(root: View, providerId: Long) {
        val tvTitle = root.findViewById<TextView>(R.id.tvProviderTitle)
        val tvComment = root.findViewById<TextView>(R.id.tvProviderComment)
        val title = dbGet(providerId)

        if(title == null) {
            tvTitle.text = root.context.getString(R.string.no_provider_specified)
            tvComment.text = ""

            setUnknownLogo(root)

            Log.e(LOG_TAG, "Provider not found in DB! ProviderId=${providerId}")
            return
        }

        tvTitle.text = title.name
        if(!title.comments.isBlank())
            tvComment.text = title.comments
        else tvComment.visibility = View.GONE

        updateProvidersLogoView(providerId, root)
    }

    /**
     * Refreshes the schedule only when the schedule views exist in this layout, so the same method
     * also serves layouts without them.
     */
    fun updateView(rootView: View, providerId: Long) {
        updateTitleGroup(rootView, providerId)
        if(WorkSchedule.UI.ScheduleViews.isPresent(rootView))
            WorkSchedule.UI.updateScheduleView(rootView)
    }

    /**
     * Returns whether an avatar row exists. Unlike updateProvidersLogoView it leaves the image
     * unchanged when there is none, and it always uses the dbGet() provider. A maxWidth of true
     * requests a 1000 dp bitmap instead of the menu avatar size.
     */
    fun updateProvidersLogo(imageView: ImageView, maxWidth: Boolean = false): Boolean {
        val providerId = dbGet()?.id ?: 0L

        val size = if(!maxWidth) imageView.context.resources.getDimensionInDP(R.dimen.avatar_menu_size) else 1000F
        val avatar = dbGetAvatar(providerId)
        if(avatar != null) {
            if(imageView.tag != avatar.toString()) {
                // has new or different avatar
                val logo =
                    avatar.getBitmapOrInitials(onlyBitmap = false, widthDP = size, uidOrProviderId = providerId) { resp ->
                        if(resp.errMsg.isEmpty()) {
                            // get from net in background

                            imageView.setImageBitmap(
                                avatar.getBitmapOrInitials(
                                    onlyBitmap = false,
                                    widthDP = size,
                                    uidOrProviderId = providerId
                                )
                            )
                            imageView.tag = avatar.toString() // mark new
                        }
                    }

                imageView.setImageBitmap(logo)
                imageView.tag = avatar.toString()
            }
        }

        return avatar != null
    }
}
