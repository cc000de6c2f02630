/*
 * Adapter for the settings header list: it takes the header entries from SettingsHeaderList and
 * binds each one to an icon, title and summary row. Click handling is attached once per view
 * holder and looks up the entry by its current position, then picks an action by entry id: ids 1
 * and 2 open PreferencePageActivity, 3 opens the invitation-code dialog, and 4 checks for updates.
 * A long click on 4 shows a menu that leads to MoreInfoActivity. Dialogs go through the host
 * SettingsActivity's DialogHelper, so the recycler's context must be that activity.
 */
package com.renvabex.tochki.settings.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.Commands
import com.renvabex.tochki.invitation.DialogInvitationCode
import com.renvabex.tochki.settings.SettingsHeader
import com.renvabex.tochki.settings.SettingsHeaderList
import com.renvabex.tochki.util.getLocationOnScreenXY
import com.renvabex.tochki.util.popupMenuAtLocation
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setBits
import com.renvabex.tochki.util.ui.Dialog

class SettingsHeaderListAdapter(private val mObjects: SettingsHeaderList): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val MENU_ITEM_ID_MORE_INFO = 1000
    }

    internal open class ViewHolderItem(view: View): RecyclerView.ViewHolder(view)

    private val mInflater: LayoutInflater
    /**
     * Read once in init, so this adapter keeps the list it was given at construction.
     */
    private var mList: List<SettingsHeader>
    /**
     * Together with mLastClickTime, this tracks a run of taps; it is shared by all rows, so taps
     * on different rows count together.
     */
    private var mClickCounter = 0
    private var mLastClickTime: Long = 0

    internal val mContext: Context get() = mObjects.mRecyclerView.context

    init {
        mInflater = LayoutInflater.from(mContext)
        mList = mObjects.mList
    }

    override fun getItemCount(): Int = mList.size

    override fun getItemViewType(position: Int): Int = 0

    private fun <T: ViewHolderItem> addListeners(holder: T): T {
        holder.itemView.setOnClickListener { _ ->
            // Count rapid consecutive clicks (within 600 ms of each other)
            val elapsedTime = SystemClock.uptimeMillis() - mLastClickTime
            // A gap of more than 600 ms starts a new run at 1; for example, taps at 0, 400, 800,
            // 1200 and 1600 ms give counts 1 through 5.
            if (elapsedTime > 600L) mClickCounter = 1
            else mClickCounter ++
            mLastClickTime = SystemClock.uptimeMillis()

            val item = mList[holder.absoluteAdapterPosition]
            when (item.id) {
                1, 2 -> {
                    val intent = Intent(mContext, PreferencePageActivity::class.java)
                        .putExtras("HeaderId" to item.id)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mContext.startActivity(intent)
                }

                3 -> {
                    val context = mContext as SettingsActivity
                    // Kept in the activity's DialogHelper so it is closed when the activity is
                    // destroyed; the callback dismisses it before acting, and a null or empty code
                    // does nothing further.
                    context.mDialogHelper.dialog = DialogInvitationCode.open(mContext) { code ->
                        context.mDialogHelper.dismiss()
                        if (!code.isNullOrEmpty()) {
                            // Codes starting with '*' are internal commands
                            if (code.first() == '*') Commands.processInternalCode(code, mContext, context.mDialogHelper)
                            else context.mDialogHelper.dialog = Dialog.ok(mContext, mContext.getString(R.string.invitation_not_found_by_code, code))
                        }
                    }
                }

                4 -> {
                    val context = mContext as SettingsActivity
                    // Five quick clicks set bit 8 of the update flags
                    AppUpdater.checkForUpdate(mContext, context.mDialogHelper, 17.setBits(8, mClickCounter == 5))
                }
            }
        }

        holder.itemView.setOnLongClickListener { v ->
            val position = holder.adapterPosition
            if (mList[position].id == 4) {
                val loc = v.getLocationOnScreenXY()
                // Shifts the popup right by the divider margin and down by the row height so it
                // opens under the row.
                loc[0] += mContext.resources.getDimension(R.dimen.settings_item_margin_divider).toInt()
                loc[1] += v.height
                val popup = popupMenuAtLocation(holder.itemView, loc[0].toFloat(), loc[1].toFloat(), true)
                popup.menu.add(0, MENU_ITEM_ID_MORE_INFO, 0, R.string.settings_menu_more_info)
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        MENU_ITEM_ID_MORE_INFO -> {
                            val intent = Intent(mContext, MoreInfoActivity::class.java)
                            mContext.startActivity(intent)
                            true
                        } else -> true
                    }
                }
                popup.show()
            }
            // Long clicks are consumed for every row, even where no menu is shown.
            true
        }

        return holder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Listeners are set here rather than in onBindViewHolder, so a recycled holder never gets
        // them twice.
        return addListeners(ViewHolderItem(
            mInflater.inflate(R.layout.settings_header_list_item, parent, false)
        ))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = mList[position]
        view.findViewById<ImageView>(R.id.image).setImageDrawable(item.drawable)
        view.findViewById<TextView>(R.id.settings_title).setText(item.title)
        view.findViewById<TextView>(R.id.settings_summary).setText(item.summary)
    }
}
