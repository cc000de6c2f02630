/*
 * Avatar holds an initials text, a background color and an avatar id (aid) for a user or provider,
 * and turns them into bitmaps. Constructors derive initials from a name and reuse stored initials
 * only when they still match that name. Pictures live in the Avatars table keyed by uid, aid and
 * type. Getters read the database first, may ask Net for the image through a handler, and
 * otherwise draw a colored circle with the initials or a resource icon. Uploading the current
 * user's photo swaps its aid in both Avatars and Users once the server returns a new one.
 */
package com.renvabex.tochki.entities.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.AvatarOnServer
import com.renvabex.tochki.data.Initials
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.RowUser
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.getBitmapSafe
import com.renvabex.tochki.util.getDimensionInDP
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toHexColor
import com.renvabex.tochki.util.toSQLiteString
import java.util.UUID
import com.renvabex.tochki.util.Draw.dpToPx
import com.renvabex.tochki.util.Draw.getJPEGBytes
import com.renvabex.tochki.util.Draw.getPNGBytes

class Avatar {
    @SerializedName ("text")
    var mText: String = ""
    @SerializedName ("aid")
    /**
     * While this aid is empty (isEmpty), the getters draw initials and never query the database or
     * the network.
     */
    var mAid: UUID = UUID(0L, 0L)
    @SerializedName ("bgcolor")
    /**
     * ARGB color int, sent to the server as a hex string via toHexColor; color 0 together with
     * empty text is what isEmptyInitials reports as empty.
     */
    var mBgColor: Int = 0

    /**
     * Gives empty initials, so isEmptyInitials() is true for an instance built this way.
     */
    constructor() {
        mText = ""
        mAid = UUID(0L, 0L)
        mBgColor = 0
        mAid = UUID(0L, 0L)
    }

    constructor(text: String, bgColor: Int, aid: UUID = UUID(0L, 0L)) {
        mText = text
        mBgColor = bgColor
        mAid = aid
    }

    override fun toString() = "text=$mText; bgcolor=$mBgColor; aid=$mAid"

    override fun equals(other: Any?): Boolean {
        return (this === other) || ((javaClass == other?.javaClass)
                && (mText == (other as Avatar).mText) && (mBgColor == other.mBgColor)
                && (mAid == other.mAid))
    }

    /**
     * Stored initials are kept, with their aid, only if their text equals initials freshly derived
     * from the name and their color string is non-empty. Otherwise the text is recomputed, a
     * random palette color is picked and aid stays empty, so after a rename the old picture id is
     * dropped.
     */
    constructor(user: RowUser) {
        mText = ""
        mAid = UUID(0L, 0L)
        if (user.initials == null) {
            mText = newInitialsText(user.name, MainApplication.context)
            mBgColor = newColor(MainApplication.context)
        } else {
            with (user.initials!!) {
                if ((text == newInitialsText(user.name, MainApplication.context))
                    && (bgColor != "")) {
                    mText = text
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, and that exception leaves this constructor.
                    mBgColor = Color.parseColor(bgColor)
                    mAid = aid
                } else {
                    mText = newInitialsText(user.name, MainApplication.context)
                    mBgColor = newColor(MainApplication.context)
                }
            }
        }
    }

    /**
     * The color is random on every call, so two Avatars built from the same name usually differ
     * under equals.
     */
    constructor(name: String) {
        mText = ""
        mAid = UUID(0L, 0L)
        mText = newInitialsText(name, MainApplication.context)
        mBgColor = newColor(MainApplication.context)
        mAid = UUID(0L, 0L)
    }

    /**
     * Uses the same keep-or-recompute rule as the RowUser constructor, applied to the agent's
     * initials.
     */
    constructor(user: RestControl.UserAsAgent) {
        mText = ""
        mAid = UUID(0L, 0L)
        if (user.initials == null) {
            mText = newInitialsText(user.name, MainApplication.context)
            mBgColor = newColor(MainApplication.context)
        } else {
            with(user.initials!!) {
                if ((text == newInitialsText(user.name, MainApplication.context))
                    && (bgColor != "")) {
                    mText = text
                    mBgColor = Color.parseColor(bgColor)
                    mAid = aid
                } else {
                    mText = newInitialsText(user.name, MainApplication.context)
                    mBgColor = newColor(MainApplication.context)
                }
            }
        }
    }

    /**
     * Uses the same keep-or-recompute rule as the RowUser constructor, applied to the provider's
     * name and initials.
     */
    constructor(provider: RestControl.RowProvider) {
        mText = ""
        mAid = UUID(0L, 0L)
        if (provider.initials == null) {
            mText = newInitialsText(provider.name, MainApplication.context)
            mBgColor = newColor(MainApplication.context)
        } else {
            with(provider.initials!!) {
                if ((text == newInitialsText(provider.name, MainApplication.context))
                    && (bgColor != "")) {
                    mText = text
                    mBgColor = Color.parseColor(bgColor)
                    mAid = aid
                } else {
                    mText = newInitialsText(provider.name, MainApplication.context)
                    mBgColor = newColor(MainApplication.context)
                }
            }
        }
    }

    fun toInitialsJson(): Initials {
        return Initials(mText, mBgColor.toHexColor())
    }

    fun toAvatarOnServer(): AvatarOnServer {
        return AvatarOnServer(mText, mBgColor.toHexColor(), mAid)
    }

    fun isEmptyInitials() = ((mText == "") && (mBgColor == 0))

    /**
     * Stores three variants of one photo under the current uid and mAid: the 768 rectangle and the
     * 256 square as JPEG, and a 256 circle as PNG, which unlike JPEG keeps an alpha channel.
     * Nothing is written when there is no current user (uid 0). netSendMainBitmapForCurrentUser
     * later reads the 768 rectangle written here.
     */
    fun dbWriteAllBitmapsForCurrentUser(bitmap: Bitmap) {
        val uid = UserAccount.dbGetCurrentUid()
        if (uid != 0L) {
            RDatabase.getInstance(MainApplication.context).use {
                var bmp: Bitmap = newAvatarBitmap(bitmap, TYPE_RECT_768)
                execSQL(
                    "INSERT OR REPLACE INTO avatars (uid, aid, type, avatar) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(
                        uid,
                        mAid.toByteArray(),
                        TYPE_RECT_768,
                        bmp.getJPEGBytes()
                    )
                )
                bmp = newAvatarBitmap(bitmap, TYPE_CHAT_LIST_LOCAL)
                execSQL(
                    "INSERT OR REPLACE INTO avatars (uid, aid, type, avatar) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(
                        uid,
                        mAid.toByteArray(),
                        TYPE_CHAT_LIST_LOCAL,
                        bmp.getPNGBytes()
                    )
                )
                bmp = newAvatarBitmap(bitmap, TYPE_SQWR_256)
                execSQL(
                    "INSERT OR REPLACE INTO avatars (uid, aid, type, avatar) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(
                        uid,
                        mAid.toByteArray(),
                        TYPE_SQWR_256,
                        bmp.getJPEGBytes()
                    )
                )
            }
        }
    }

    /**
     * Runs inside a transaction, so all three statements apply together. Rows are first moved from
     * oldAid to newAid, then the user row points at newAid, and only after that are rows under any
     * other aid deleted, so the freshly moved images survive.
     */
    private fun dbReplaceAidForCurrentUser(oldAid: UUID, newAid: UUID) {
        val uid = UserAccount.dbGetCurrentUid()
        if ((oldAid == newAid) || (uid == 0L)) {
            return
        }
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("UPDATE Avatars SET aid = ${newAid.toSQLiteString()} " +
                    "WHERE uid = $uid AND aid = ${oldAid.toSQLiteString()}")
            execSQL("UPDATE Users SET aid = ${newAid.toSQLiteString()} " +
                    "WHERE id = $uid")
            execSQL("DELETE FROM Avatars WHERE uid = $uid AND aid <> ${newAid.toSQLiteString()}")
        }
    }

    /**
     * Result given to the network handlers; getBitmap treats an empty errMsg as success.
     */
    data class  NetGetResponse (
        val uid:    Long,
        val aid:    UUID,
        val errMsg: String
    )

    /**
     * Must follow dbWriteAllBitmapsForCurrentUser. If no 768 rectangle is stored, it returns
     * without calling resultReport, and dbLoadBitmap throws if mAid is empty. On success the
     * server's new aid replaces the local one.
     */
    fun netSendMainBitmapForCurrentUser(resultReport: (String?) -> Unit) {
        val uid = UserAccount.dbGetCurrentUid()
        if (uid != 0L) {
            val bitmap = (dbLoadBitmap(uid, mAid, TYPE_RECT_768)
                ?: return)
            Net.postNewAvatar(bitmap) { newAid, errMsg ->
                if ((errMsg == null) && (!newAid.isEmpty())) {
                    // Runs before mAid is overwritten, because the old aid is needed to find the
                    // rows to move.
                    dbReplaceAidForCurrentUser(mAid, newAid)
                    mAid = newAid
                    resultReport(null)
                } else resultReport(errMsg)
            }
        }
    }

    /**
     * A zero id throws. When this avatar has no aid, the aid is looked up through Provider.getAid;
     * if that is empty too, only a log line results and the handler is never called.
     */
    private fun netGetAvatar(providerOrUserId: Long, type: Int,
                handler: (Avatar.NetGetResponse) -> Unit) {
        if (providerOrUserId == 0L) throw IllegalArgumentException(
            "netGetAvatar(): Empty parameter providerOrUserId!")
        val validAid = when {
            mAid.isNotEmpty -> mAid
            else -> {
                Log.d(LOG_TAG, "netGetAvatar(): query from server aid==0! " +
                        "providerOrUserId: $providerOrUserId")
                Provider.getAid(providerOrUserId)
            }
        }
        if (validAid.isNotEmpty) netGetAvatar(providerOrUserId, validAid, type, handler)
        // aid определить не получилось
        else Log.d(LOG_TAG,"netGetAvatar(): can't get aid for providerId: $providerOrUserId")
    }

    /**
     * Returns a circular bitmap of the cached picture. If the picture is not cached, it can start
     * a server request through netHandler and then falls back to the cached 256 square, then to
     * initials. With onlyBitmap it returns null instead of drawing initials.
     */
    fun getBitmapOrInitials(
               onlyBitmap: Boolean,
               widthDP: Float,
               uidOrProviderId: Long,
               netHandler: ((NetGetResponse) -> Unit)? = null
    ): Bitmap? {
        val widthPX = widthDP.dpToPx
        val type: Int =
            when {
                // The picture type follows the pixel width: 48dp at density 3 is 144px, which is
                // at most 256, so the square is used; 100dp gives 300px and selects the 768
                // rectangle.
                widthPX <= SIZE_256 -> TYPE_SQWR_256
                else -> TYPE_RECT_768
            }
        var bitmap: Bitmap?

        if (mAid.isEmpty()) { // Рисует initials
            return if (!onlyBitmap) newBitmapFromInitials(MainApplication.context, mBgColor,
                mText, widthDP) else null
        } else {
            bitmap = dbLoadBitmap(uidOrProviderId, mAid, type)
            if (bitmap != null) bitmap = Draw.getCircularBitmap(bitmap, widthPX)
            else {
                // The request only reports through netHandler; this call still goes on to a local
                // fallback.
                if (netHandler != null) netGetAvatar(uidOrProviderId, type, netHandler)
                if (type != TYPE_SQWR_256) { // Картинка из БД загружается только если она не SQWR
                    bitmap = dbLoadBitmap(uidOrProviderId, mAid, TYPE_SQWR_256)
                    if (bitmap != null) return Draw.getCircularBitmap(bitmap, widthPX)
                }
                // With onlyBitmap set, bitmap stays null here, so null is returned.
                if (!onlyBitmap) bitmap = newBitmapFromInitials(MainApplication.context, mBgColor,
                    mText, widthDP)
            }
            return bitmap
        }
    }

    /**
     * Always draws initials and ignores any stored picture.
     */
    fun getBitmapOrInitials(
        widthDP: Float) = newBitmapFromInitials(MainApplication.context, mBgColor, mText, widthDP)

    /**
     * Always reads the 256 square, whatever the width, and crops it to a circle or a rectangle of
     * widthPX. On a cache miss it may start a server request and returns initials meanwhile.
     */
    fun getMainBitmapOrInitials(
        widthDP: Float,
        uid: Long,
        wantCircularBitmap: Boolean = true,
        netHandler: ((NetGetResponse) -> Unit)? = null
    ): Bitmap? {
        var bitmap: Bitmap?
        val widthPX = widthDP.dpToPx

        // Для uid 12 всегда рисуется картинка архива
        if (uid == 12L) return getPredefinedBitmap(DEF_TYPE_ARCHIVE, widthDP)

        if (mAid.isEmpty()) return newBitmapFromInitials(MainApplication.context, mBgColor,
            mText, widthDP)

        bitmap = dbLoadBitmap(uid, mAid, TYPE_SQWR_256)
        if (bitmap != null)
        bitmap = if (wantCircularBitmap) {
            Draw.getCircularBitmap(bitmap, widthPX)
        } else {
            Draw.getRectangularBitmap(bitmap, widthPX)
        }
        else {
            if (netHandler != null) netGetAvatar(uid, TYPE_SQWR_256, netHandler)
            bitmap = newBitmapFromInitials(MainApplication.context, mBgColor,
                mText, widthDP)
        }
        return bitmap
    }

    /**
     * Shows initials only, sized by the avatar_menu_size dimension.
     */
    fun setImage(imageView: ImageView) {
        imageView.setImageBitmap(getBitmapOrInitials(imageView.context.resources.
                                 getDimensionInDP(R.dimen.avatar_menu_size)))
    }

    companion object {
        private val LOG_TAG = className(this)
        private const val SIZE_256 = 256
        private const val SIZE_768 = 768
        /**
         * TYPE_ values are stored in the type column of Avatars. The circular type is private and
         * only written locally by dbWriteAllBitmapsForCurrentUser.
         */
        private const val TYPE_CHAT_LIST_LOCAL = 0
        const val TYPE_SQWR_256 = 1
        const val TYPE_RECT_768 = 2
        /**
         * Diameter used when a caller passes widthDP = 0.
         */
        private const val AVATAR_DIAMETER_DP = 27f
        const val DEF_TYPE_ARCHIVE = 1
        const val DEF_TYPE_UNKNOWN = 2

        /**
         * Picks one of ten palette color resources at random, so repeated calls can return
         * different colors.
         */
        private fun newColor(context: Context): Int {
            val arrColors = listOf(R.color.avatar0, R.color.avatar1, R.color.avatar2, R.color.avatar3,
                R.color.avatar4, R.color.avatar5, R.color.avatar6, R.color.avatar7, R.color.avatar8,
                R.color.avatar9)
            return ContextCompat.getColor(context, arrColors.random())
        }

        /**
         * A blank name gives "?". Otherwise a three-state scan takes the first letter or digit in
         * upper case. After a letter, the rest of that word's letters are skipped: a digit ends
         * the result ("john5" gives "J5"), and any other symbol moves to state 2. State 2 appends
         * the next letter or digit, so "anna-maria" gives "AM", "Ivan 2" gives "I2" and "7up"
         * gives "7U". A single word such as "Anna" gives "A". A non-blank name with no letter or
         * digit, such as "!!", gives "".
         */
        private fun newInitialsText(name: String, context: Context): String {
            if (name.isBlank()) return "?"
            // Upper-casing uses the first configured locale on API 24 and later, and the legacy
            // single locale below that.
            val locales = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                    context.resources.configuration.locales[0]
                else -> context.resources.configuration.locale
            }

            var initials = ""

            var state = 0
            for (symb in name) {
                when(state) {
                    0 -> if (symb.isLetterOrDigit()) {
                        initials = symb.toString().uppercase(locales)
                        state = if (symb.isDigit()) 2 else 1
                    }
                    1 -> { // Ищем либо спецсимвол, либо цифру
                                if (symb.isLetter()) continue
                                if (symb.isDigit()) {
                                    return "$initials$symb"
                                }
                                state++ // спецсимвол
                            }
                    2 -> if (symb.isLetterOrDigit()) {
                        return "$initials${symb.uppercase(locales)}"
                    }
                } // when (state)
            } // for(symb in name)
            return initials
        }

        /**
         * Empty text, such as the "" that newInitialsText returns for "!!", produces the
         * unknown-avatar icon instead of a circle.
         */
        fun newBitmapFromInitials (context: Context,circleColor: Int, text: String,
                                   widthDP: Float = 0f) =
            when {
                (text.isNotEmpty()) -> Draw.generateCircleBitmap(context, circleColor,
                                        widthDP.takeIf { it != 0f } ?: AVATAR_DIAMETER_DP, text)
                else -> getUnknownAvatar(widthDP.takeIf { it != 0f }
                                        ?: AVATAR_DIAMETER_DP)
        }

        /**
         * Maps each stored type to its shape and pixel size; any other type throws.
         */
        fun newAvatarBitmap(src: Bitmap, type: Int): Bitmap {
            return when(type) {
                TYPE_SQWR_256 -> Draw.getSquareBitmap(src, SIZE_256)
                TYPE_RECT_768 -> Draw.getRectangularBitmap(src, SIZE_768)
                TYPE_CHAT_LIST_LOCAL -> Draw.getCircularBitmap(src, SIZE_256)
                else -> throw IllegalArgumentException("Wrong parameter type = $type in newAvatar(): $type")
            }
        }

        fun newBitmapFromPhoto(bitmap: Bitmap): Bitmap {
            return newAvatarBitmap(bitmap, TYPE_CHAT_LIST_LOCAL)
        }

        /**
         * Stores already-encoded bytes as they are, without resizing, for example bytes received
         * from elsewhere.
         */
        fun dbWriteBitmapAsBytes(uid: Long, aid: UUID, type: Int, bytes: ByteArray) {
            RDatabase.getInstance(MainApplication.context).use {
                execSQL(
                    "INSERT OR REPLACE INTO avatars (uid, aid, type, avatar) VALUES (?, ?, ?, ?)",
                    arrayOf<Any>(uid, aid.toByteArray(), type, bytes)
                )
            }
        }

        /**
         * Both overloads throw on a zero uid or an empty aid, so callers check these first. The
         * bitmap comes from getBitmapSafe on the first column, and callers treat null as not
         * cached.
         */
        private fun dbLoadBitmap(uid: Long, aid: UUID, type: Int) : Bitmap? {
            if (uid == 0L) throw IllegalArgumentException("dbLoadBitmap(): uid==0!")
            if (aid.isEmpty()) throw IllegalArgumentException("dbLoadBitmap(): aid==0 (uid=$uid)!")
            return RDatabase.getInstance(MainApplication.context)
                .useSelect("SELECT avatar FROM Avatars WHERE " +
                   "aid=${aid.toSQLiteString()} AND uid=$uid AND type=$type") {
                    it.getBitmapSafe(0)
            }
        }

        /**
         * Unlike the overload above, this one matches rows of any uid.
         */
        private fun dbLoadBitmap(aid: UUID, type: Int) : Bitmap? {
            if (aid.isEmpty()) throw IllegalArgumentException("dbLoadBitmap(): aid==0!")
            return RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT avatar FROM Avatars WHERE aid=${aid.toSQLiteString()} AND type=$type") {
                it.getBitmapSafe(0)
            }
        }

        /**
         * An empty aid is only logged and the handler is not called.
         */
        private fun netGetAvatar(uid: Long, aid: UUID, type: Int,
                                 handler: (Avatar.NetGetResponse) -> Unit) {
            if (aid.isEmpty()) Log.d(LOG_TAG, "netGetAvatar: aid==0! uid: $uid")
            else Net.getAvatar(uid, aid, type, handler) // Запрос фото с сервера
        }

        /**
         * Lets callers redraw after a download: handler receives the uid only when the server
         * response has an empty errMsg.
         */
        internal fun getBitmap(uid: Long, avatar: Avatar, widthDP: Float,
                      wantCircularBitmap: Boolean = true, handler: ((uid: Long) -> Unit)? = null) =
            avatar.getMainBitmapOrInitials(widthDP, uid, wantCircularBitmap) { response ->
                if (response.errMsg == "") handler?.invoke(uid)
            }

        fun netGetMainAvatar(uid: Long, handler: (Avatar.NetGetResponse) -> Unit) {
            netGetAvatar(uid, UUID(0L, 0L), TYPE_SQWR_256, handler)
        }

        // Получает картинки из resources
        fun getPredefinedBitmap(defType: Int, widthDP: Float): Bitmap? {
            // Unknown defType values are logged and give null instead of throwing.
            val resId = when (defType) {
                DEF_TYPE_ARCHIVE -> R.drawable.ic_menu_archive
                DEF_TYPE_UNKNOWN -> R.drawable.ic_unknown
                else -> {
                    Log.e(LOG_TAG, "getPredefinedBitmap(defType=$defType): unknown defType!")
                    return null
                }
            }
            val archiveDrawable = ContextCompat.getDrawable(MainApplication.context, resId)
            if (archiveDrawable == null) return null

            // The icon is tinted white before it is drawn on the default avatar background color.
            archiveDrawable.setTintExt(MainApplication.context.colorFromRes(android.R.color.white))

            // The third argument is one fifth of the width, for example 8 for a 40dp avatar; the
            // result is then cropped to a circle at the pixel width.
            val bitmap = Draw.drawableToBitmap(archiveDrawable, widthDP, widthDP / 5,
                        ContextCompat.getColor(MainApplication.context, R.color.avatar_bkg_default_color))
            return bitmap?.let { Draw.getCircularBitmap(it, widthDP.dpToPx) }
        }

        fun getUnknownAvatar(widthDP: Float): Bitmap? {
            return getPredefinedBitmap(DEF_TYPE_UNKNOWN, widthDP)
        }

        /**
         * The square 256 type is the one getMainBitmapOrInitials loads.
         */
        fun isMainType(type: Int): Boolean {
            return type == TYPE_SQWR_256
        }
    }
}
