/*
 * Builds the help screen in onCreate: orientation, layout, then the action bar's title and back
 * handler, after which every Item from items() becomes one help_item row appended to llChapters.
 * addItem decides per Item what its row shows, from whether text and url are null and whether
 * isPowerSaveItem is set, and wires the buttons and the expand toggle.
 */
package com.renvabex.tochki.app.ui.help

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.ActivityHelpBinding
import com.renvabex.tochki.databinding.HelpItemBinding
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.tryToStart

/**
 * Справка: список разделов (help_item), каждый раскрывается нажатием на заголовок.
 * Раздел с url открывает браузер, раздел энергосбережения - настройки батареи.
 */
class HelpActivity : FragmentActivity() {

    private lateinit var mBinding: ActivityHelpBinding

    companion object {
        private const val LOG_TAG = "HelpActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setPortraitOrientation()

        super.onCreate(savedInstanceState)

        mBinding = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.abHelp.setTitleAndOnBackHandler(getString(R.string.help_title))

        // Rows are appended in list order, so the on-screen order is the order built in items().
        items().forEach { addItem(it) }
    }

    private fun items(): List<Item> {
        // The last entry formats its text with the device manufacturer and the app name, and it is
        // the only one built with a url and the power-save flag passed.
        return listOf(
            Item(R.string.permission_access_fine_location, getString(R.string.permission_access_fine_location_comment)),
            Item(R.string.permission_access_location_in_background,
                getString(R.string.permission_access_location_in_background_comment) + "\n" +
                        getString(R.string.permission_access_location_in_background_dialog)),
            Item(R.string.permission_show_notifications, getString(R.string.permission_show_notifications_comment)),
            Item(R.string.permission_exact_alarm, getString(R.string.permission_exact_alarm_comment)),
            Item(R.string.app_battery_save_mode, getString(R.string.app_battery_save_mode_comment)),
            Item(R.string.msg_title_power_saving_settings,
                getString(R.string.msg_power_saving_settings, Build.MANUFACTURER, getString(R.string.app_name)),
                MainApplication.urlOfPowerSaveInstruction(),
                true)
        )
    }

    private fun addItem(item: Item) {
        // With attachToRoot true, the inflated row is added to llChapters at once.
        val b = HelpItemBinding.inflate(layoutInflater, mBinding.llChapters, true)

        b.tvTitle.text = getString(item.resId)

        b.tvItem.text = item.text ?: ""
        b.tvItem.visibility = if (item.text != null) View.VISIBLE else View.GONE
        // The spacer follows the text, so a null text hides both and leaves no empty gap.
        b.spItemUnderText.visibility = b.tvItem.visibility

        b.btGoto.text = getString(R.string.settings_menu_more_info)
        b.btGoto.visibility = if (item.url != null) View.VISIBLE else View.GONE
        b.btGoto.setOnClickListener {
            // The listener is set on every row, but the button is visible only when url is
            // non-null; if tryToStart returns false, an error toast is shown under LOG_TAG.
            if (!Intent(Intent.ACTION_VIEW, Uri.parse(item.url)).tryToStart(this))
                toastErr(LOG_TAG, getString(R.string.msg_not_found_browser_activity))
        }

        b.btBattery.text = getString(R.string.menu_battery_power_save)
        b.btBattery.visibility = if (item.isPowerSaveItem) View.VISIBLE else View.GONE
        b.btBattery.setOnClickListener { MainApplication.openBatterySettings(this) }

        // Example: url null and isPowerSaveItem false hide both buttons, and then the whole button
        // row is hidden too.
        b.llButtons.visibility = if (item.url != null || item.isPowerSaveItem) View.VISIBLE else View.GONE

        // Разделы свёрнуты, пока их не откроют.
        b.groupContent.visibility = View.GONE
        b.groupTitle.setOnClickListener {
            // The state is read back from the content's visibility, so no separate flag is kept; a
            // first tap turns GONE into VISIBLE and rotates the arrow to 180 degrees, and a second
            // tap undoes both.
            val isExpanded = b.groupContent.visibility == View.VISIBLE
            b.groupContent.visibility = if (isExpanded) View.GONE else View.VISIBLE
            b.imageExpand.rotation = if (isExpanded) 0f else 180f
        }
    }
}
