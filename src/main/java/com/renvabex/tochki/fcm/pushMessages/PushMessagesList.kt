/*
 * Binds a RecyclerView to a vertical list of push messages loaded from PushMessage.getList, with
 * PushMessagesListAdapter reading them through this object.
 */
package com.renvabex.tochki.fcm.pushMessages

import android.content.res.Resources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PushMessagesList(view: RecyclerView) {
    internal val mRecyclerView: RecyclerView
    /**
     * mList cannot be reassigned, so refresh edits it in place.
     */
    internal val mList: MutableList<PushMessage> // strong reference
    internal val resources: Resources

    private fun getList(): MutableList<PushMessage> = PushMessage.getList()

    init {
        resources = view.context.resources
        mRecyclerView = view

        val llm = LinearLayoutManager(mRecyclerView.context)
        mRecyclerView.layoutManager = llm

        mList = getList()

        val adapter = PushMessagesListAdapter(this)
        mRecyclerView.adapter = adapter
    }

    fun refresh() {
        // View.post runs the reload on the UI thread, so refresh can be called from the visor
        // callback.
        mRecyclerView.post {
            mList.clear()
            mList.addAll(getList())
            if (mRecyclerView.adapter != null) {
                mRecyclerView.adapter!!.notifyDataSetChanged()             // refresh list view
            }
        }
    }
}
