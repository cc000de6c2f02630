/*
 * Wraps three externally supplied button views and a comment TextView into one selection control
 * whose state id drives the buttons' backgrounds and the comment's text and icon. attach must run
 * first: it stores the views, makes text labels white, rounds two of the buttons, installs click
 * listeners and renders once. Until then update returns early, because it takes its context from
 * the empty button. A click asks the optional handler about the button's id and switches state
 * only if the handler doesn't return false. Setting stateId from code re-renders immediately.
 */
package com.renvabex.tochki.util.ui

import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.renvabex.tochki.R
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.pillRadius
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.setStartDrawable

// State ids: -1 = none selected, 0 = empty, 1 = done, 2 = cancelled
class ThreeStateSwitch {

    /**
     * Starts at 0 (empty). Ids outside 0, 1, 2 and -1 still update the comment, but the when in
     * update has no branch for them, so the backgrounds keep their previous colors.
     */
    private var mStateId = 0
    private var mBtEmpty: View? = null
    private var mBtCancel: View? = null
    private var mBtDone: View? = null
    private var mTvComment: TextView? = null
    /**
     * Gets the clicked id and returns whether the switch may move to it. When it is null, every
     * click is applied.
     */
    private var mOnClickHandler: ((Int) -> Boolean)? = null

    var stateId: Int
        get() = mStateId
        set(value) { mStateId = value; update() }

    /**
     * Reads only the empty button and reports false before attach. Setting it changes all three
     * buttons together.
     */
    var isEnabled: Boolean
        get() = mBtEmpty?.isEnabled ?: false
        set(value) { mBtEmpty?.isEnabled = value; mBtCancel?.isEnabled = value; mBtDone?.isEnabled = value }


    fun attach(vEmpty: View, vCancel: View, vDone: View, tvComment: TextView){
        mBtEmpty = vEmpty
        mBtCancel = vCancel
        mBtDone = vDone
        mTvComment = tvComment
        listOf(vEmpty, vCancel, vDone).forEach { v ->
            if (v is TextView) {
                v.setTextColor(Color.WHITE)
            }
        }
        val context = vEmpty.context
        val pillRadius = context.pillRadius
        mBtEmpty?.setRoundRect { 5 to pillRadius }
        mBtDone?.setRoundRect { 10 to pillRadius }
        setOnClickListeners()
        update()
    }

    /**
     * Hides the empty button's parent, so the other buttons disappear only if they sit inside that
     * same parent.
     */
    fun hideButtons() {
        (mBtEmpty?.parent as? View)?.let { it.visibility = View.GONE }
    }

    fun showButtons() {
        (mBtEmpty?.parent as? View)?.let { it.visibility = View.VISIBLE }
    }

    /**
     * Queues on the empty button's message loop. Before attach the null-safe call drops the
     * handler without running it.
     */
    fun post(handler: () -> Unit) {
        mBtEmpty?.post(handler)
    }

    private fun setOnClickListeners() {
        mBtEmpty?.setOnClickListener {
            // The comparison is != false, so both a missing handler (null result) and a true
            // result accept the click.
            if (mOnClickHandler?.invoke(0) != false) {
                stateId = 0
            }
        }

        // The cancel button maps to id 2 and the done button to id 1, which is not the order in
        // which attach receives the views.
        mBtCancel?.setOnClickListener {
            if (mOnClickHandler?.invoke(2) != false) {
                stateId = 2
            }
        }

        mBtDone?.setOnClickListener {
            if (mOnClickHandler?.invoke(1) != false) {
                stateId = 1
            }
        }
    }

    private fun update() {
        val context = mBtEmpty?.context ?: return
        val colorNormal = context.colorFromAttr(R.attr.color3StateSwitchBackground)
        // Runs before the when, so the comment follows the state even for ids that have no color
        // branch.
        mTvComment?.text = TaskResultType.getOnId(context, mStateId).name
        mTvComment?.setStartDrawable(TaskResultType.iconDrawable(context, mStateId))
        when (mStateId) {
            0 -> {
                mBtEmpty?.setBackgroundColor(context.colorFromAttr(R.attr.color3StateSwitchEmpty))
                mBtCancel?.setBackgroundColor(colorNormal)
                mBtDone?.setBackgroundColor(colorNormal)
            }
            2 -> {
                mBtEmpty?.setBackgroundColor(colorNormal)
                mBtCancel?.setBackgroundColor(context.colorFromAttr(R.attr.color3StateSwitchCancel))
                mBtDone?.setBackgroundColor(colorNormal)
            }
            1 -> {
                mBtEmpty?.setBackgroundColor(colorNormal)
                mBtCancel?.setBackgroundColor(colorNormal)
                mBtDone?.setBackgroundColor(context.colorFromAttr(R.attr.color3StateSwitchDone))
            }
            -1 -> {
                mBtEmpty?.setBackgroundColor(colorNormal)
                mBtCancel?.setBackgroundColor(colorNormal)
                mBtDone?.setBackgroundColor(colorNormal)
            }
        }
    }

    fun setOnClickListener(handler: ((Int)->Boolean)?){
        mOnClickHandler = handler
    }
}
