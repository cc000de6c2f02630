package com.renvabex.tochki.fcm.pushMessages

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.removeEndLine
import com.renvabex.tochki.util.RTime

internal class PushMessagesListAdapter constructor(private val mObjects: PushMessagesList) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var mList: List<PushMessage>
    private val iconMessageNew: Drawable?
    private val iconMessageRead: Drawable?
    private val colorIsNew: Int
    private val colorIsRead: Int

    private val  mContext: Context
    get() = mObjects.mRecyclerView.context

    //---------------------------
    override fun getItemCount(): Int {
        return mList.size
    }
    //---------------------------

    private inline fun <reified T : ViewHolderItem> addListeners(viewHolder: T): T {
        viewHolder.itemView.setOnClickListener {
            val message = mList[viewHolder.absoluteAdapterPosition]
        }
        // Long click toggles the read state of the message
        viewHolder.itemView.setOnLongClickListener {
            val message = mList[viewHolder.absoluteAdapterPosition]

            message.isViewed = !message.isViewed
           if (message.isViewed)
                MainApplication.oneToast(mContext.getString(R.string.message_is_read))
            else
                MainApplication.oneToast(mContext.getString(R.string.message_is_unread))
            message.dbSaveIsViewedAndNotifyApp()
            notifyItemChanged(viewHolder.absoluteAdapterPosition)
            true
        }
        return viewHolder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.push_message_list_item, parent, false)
        return addListeners(ViewHolderItem(view))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val message = mList[position]

        val image = itemView.findViewById<ImageView>(R.id.image)
        if (message.isViewed)
            image.setImageDrawable(iconMessageRead)
        else
            image.setImageDrawable(iconMessageNew)

        val messageTime = itemView.findViewById<TextView>(R.id.message_time)
        messageTime.text = RTime.dayToStringDetailWithTime(message.time, true)
        if (message.isViewed)
            messageTime.setTextColor(colorIsRead)
        else
            messageTime.setTextColor(colorIsNew)

        val messageText = itemView.findViewById<TextView>(R.id.message_text)
        val text = message.message
        messageText.text = text.removeEndLine()
    }
    //---------------------------

    // определение типа представления
    override fun getItemViewType(position: Int): Int {
        return 0
    }
    //---------------------------


    open class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView)

      init {
        mInflater = LayoutInflater.from(mContext)
        mList = mObjects.mList

          iconMessageNew = mContext.drawableFromRes(R.drawable.ic_message_new)
          iconMessageRead = mContext.drawableFromRes(R.drawable.ic_message_read)
          colorIsNew = mContext.colorFromAttr(android.R.attr.textColor)
          colorIsRead = mContext.colorFromRes(R.color.icons_default_color)
    }
}
