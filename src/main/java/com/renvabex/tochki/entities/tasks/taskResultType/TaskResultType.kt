/*
 * Describes a result a task can have as an id, a display name and an icon resource. There are
 * fixed ids for not done, done, canceled and mixed results. The list is built from string
 * resources on every call, and an unknown id falls back to the not-done entry.
 */
package com.renvabex.tochki.entities.tasks.taskResultType

import android.content.Context
import android.graphics.drawable.Drawable
import com.renvabex.tochki.R
import com.renvabex.tochki.util.drawableFromRes

data class TaskResultType(val id: Int, val name: String, val iconId: Int) {

    companion object {
        /**
         * Not a single task's result; it labels a group whose tasks have different results.
         */
        const val ID_MULTIPLY = -1
        const val ID_EMPTY = 0
        const val ID_DONE = 1
        const val ID_CANCELED = 2

        /**
         * Order is empty, canceled, done, mixed; names come from the given context, so they follow
         * its locale.
         */
        fun list(context: Context) = listOf(
            empty(context),
            TaskResultType(ID_CANCELED, context.getString(R.string.task_canceled), iconId(ID_CANCELED)),
            TaskResultType(ID_DONE, context.getString(R.string.task_done), iconId(ID_DONE)),
            TaskResultType(ID_MULTIPLY, context.getString(R.string.task_different_results), iconId(ID_MULTIPLY))
        )

        fun getOnId(context: Context, id: Int): TaskResultType {
            val list = list(context)
            val index = list.indexOfFirst { it.id == id }
            // Example: id 5 is not in the list, so indexOfFirst gives -1 and the empty type is
            // returned.
            return if (index != -1) list[index] else empty(context)
        }

        fun empty(context: Context) =
            TaskResultType(ID_EMPTY, context.getString(R.string.task_not_done), R.drawable.ic_task_empty_gray)


        fun iconDrawable(context: Context, id: Int): Drawable? {
            return context.drawableFromRes(iconId(id))
        }

        /**
         * Any id other than the four constants maps to 0, which is no drawable resource.
         */
        fun iconId(id: Int): Int {
            return when (id) {
                ID_EMPTY -> R.drawable.ic_task_empty_gray
                ID_DONE -> R.drawable.ic_task_done_green
                ID_CANCELED -> R.drawable.ic_task_cancel_red
                ID_MULTIPLY -> R.drawable.ic_task_multiple_state
                else -> 0
            }
        }

    }
}
