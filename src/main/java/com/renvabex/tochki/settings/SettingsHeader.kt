/*
 * Builds one settings header from a numeric id. The constructor picks a localized title and
 * summary, an icon and a preference XML resource for that id. Each icon that resolves gets the
 * same default icon color tint. Ids 3 and 4 have no preference screen, which is marked by an
 * xmlResource of 0. Any id other than 1 to 4 makes construction throw IllegalArgumentException.
 */
package com.renvabex.tochki.settings

import android.content.Context
import android.graphics.drawable.Drawable

import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.setTintExt

class SettingsHeader(
    var id: Int, context: Context) {

    var title: String

    var summary: String

    /**
     * Null when drawableFromRes returns no drawable, and in that case no tint is applied.
     */
    var drawable: Drawable?

    var xmlResource: Int

    init {
        // Resolved once before the branch, so every header is tinted with the same color.
        val color = context.colorFromRes(R.color.icons_default_color)
        when (id) {
            ID_GPS_SETTINGS-> {
                title = context.resources.getString(R.string.pref_title_gps_positioning_settings)
                summary = context.resources.getString(R.string.pref_summary_gps_positioning_settings)
                drawable = context.drawableFromRes(R.drawable.ic_gps_settings)?.also { it.setTintExt(color) }
                xmlResource =  R.xml.pref_gps_settings
            }

            ID_OTHER_FUNCTIONS-> {
                title = context.resources.getString(R.string.pref_title_other_settings)
                summary = context.resources.getString(R.string.pref_summary_other_settings)
                drawable = context.drawableFromRes(R.drawable.ic_other_settings)?.also { it.setTintExt(color) }
                xmlResource =  R.xml.pref_tasks_settings
            }

            ID_ENTER_INVITATION_CODE->{
                title = context.resources.getString(R.string.pref_title_invitation_code)
                summary = context.resources.getString(R.string.pref_summary_invitation_code)
                drawable = context.drawableFromRes(R.drawable.ic_invitation)?.also { it.setTintExt(color) }
                // A value of 0 marks that no preference XML resource belongs to this header.
                xmlResource =  0
            }

            ID_APP_VERSION-> {
                title = MainApplication.context.getString(R.string.pref_title_version)
                // Unlike the other branches, these strings come from the application context. The
                // summary formats the full version name from Settings.Ver into comment_app_update.
                summary = MainApplication.context.getString(R.string.comment_app_update, Settings.Ver.getFullName(true))
                drawable = context.drawableFromRes(R.drawable.ic_version)?.also { it.setTintExt(color) }
                xmlResource =  0
            }

            else -> throw IllegalArgumentException("Wrong headerId of in SettingsHeader constructor: $id")
        }
    }

    companion object {

        const val EXTRA_ID = "HeaderId"
        const val ID_GPS_SETTINGS = 1
        const val ID_OTHER_FUNCTIONS = 2
        const val ID_ENTER_INVITATION_CODE = 3
        const val ID_APP_VERSION = 4
    }
}
