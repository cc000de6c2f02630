/*
 * Shows the signed-in account's name, avatar, uid, e-mail, phone and work schedule, and lets the
 * user save a new avatar and the profile, or log out. The view model's account LiveData drives the
 * screen: each emitted account redraws the name, info text and avatar, and onNetGetBitmap redraws
 * the avatar once the network bitmap arrives. A photo picked through BottomDialogHelper is kept in
 * mBitmapNewAvatarSource. Save then either stores and uploads that avatar before sending the
 * profile, or sends the profile alone. mDialogHelper holds the last opened provider dialog so that
 * taps while it is showing open no second one.
 */
package com.renvabex.tochki.entities.user.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.ActivityUserAccountBinding
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.getDimensionInDP
import com.renvabex.tochki.util.hideKeyboard
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID

class UserAccountActivity : FragmentActivity() {
    private lateinit var binding: ActivityUserAccountBinding
    private lateinit var viewModel: VMUserAccountActivity
    private lateinit var mBottomDialogHelper: BottomDialogHelper
    val mDialogHelper = DialogHelper(this)

    /**
     * Raw picked photo. A non-null value marks a pending avatar change, and this switches which
     * path Save takes.
     */
    private var mBitmapNewAvatarSource: Bitmap? = null
    private val isAvatarChanged get() = mBitmapNewAvatarSource != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this)[VMUserAccountActivity::class.java]

        // ListEvents provider INFO dialog by touch dialog title
        binding.inProvider.llProviderTitleGroup.setOnClickListener {
            // A dialog opens only when none is stored or the stored one is hidden. The callback
            // stores the new dialog so that repeated taps do not stack dialogs.
            val dialog = mDialogHelper.dialog
            if (dialog == null || !dialog.isShowing)
                Provider.showInfoDialog(
                    this@UserAccountActivity,
                    false
                ) { mDialogHelper.dialog = it }
        }

        // ListEvents provider LOGO dialog by touch image view
        binding.inProvider.vLogoForeground.setOnClickListener {
            val dialog = mDialogHelper.dialog
            if (dialog == null || !dialog.isShowing)
                Provider.showLogo(this@UserAccountActivity) { mDialogHelper.dialog = it }
        }

        binding.abUserProfile.also {
            it.setTitleAndOnBackHandler(getString(R.string.profile_edit_title))
            it.inflateMenu(R.menu.user_profile_options)
            it.setOnMenuItemClickListener {
                // Only the delete item is handled and returns true; every other item returns
                // false. Confirming the dialog logs out and exits through
                // MainApplication.logoutAndExit.
                if (it.itemId == R.id.action_delete_user) {
                    Dialog.onYesNoCancel(getString(R.string.dialog_title_message_logout_confirmation), getString(R.string.dialog_message_logout_confirmation), this@UserAccountActivity) {
                        MainApplication.logoutAndExit(this)
                    }
                    true
                } else false
            }
        }

        // With no current work schedule, the field shows the "not specified" string instead.
        binding.tvSchedule.text =
            WorkSchedule.current()?.let {
                it.toSpannableString(this)
            } ?: SpannableString(getString(R.string.not_specified))

        // setup(this) binds the helper to this activity, and onDestroy releases it.
        mBottomDialogHelper = BottomDialogHelper.getInstance().setup(this)

        // EVENT avatar click
        binding.ivAccountAvatar.setOnClickListener {
        }

        binding.btSave.visibility = View.GONE

        binding.btSave.setOnClickListener {
            hideKeyboard()
            if (isAvatarChanged)
                saveAndSendAvatarAndUserProfile()
            else
                netSendProfileAndExit(false)
        }

        // EVENT copy user name and info to clipboard
        binding.tvInfo.setOnLongClickListener {
            // The copied text is the user name and the info text joined by a newline. Returning
            // false leaves the long click unconsumed.
            val clipData = ClipData.newPlainText("label",
                binding.tvUserName.text.toString() + "\n" + binding.tvInfo.text.toString())
            clipData?.let {
                val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(it)
            }
            MainApplication.oneToast(getString(R.string.copied))
            false
        }

        // subscribeAndInvoke runs the block at once with the current value and again on each
        // change. When the provider is shown in the main window, this block is hidden; otherwise
        // it is shown and refreshed with Provider.updateView.
        Settings.Main.visorShowProviderInMainWindow.subscribeAndInvoke(this) {
            binding.inProvider.root.setVisibility(if (it) View.GONE else View.VISIBLE)
            if (!it)
                Provider.updateView(binding.root, 0L)
        }

        viewModel.account.observe(this) { account ->
            binding.tvUserName.text = account.name
            val dp = resources.getDimensionInDP(R.dimen.avatar_profile_size)
            // The bitmap is sized from avatar_profile_size in dp, and onNetGetBitmap is passed as
            // the callback for a network load.
            binding.ivAccountAvatar.setImageBitmap(
                account.avatar.getBitmapOrInitials(
                    false, dp, account.uid, ::onNetGetBitmap)
            )
            // Blank or null e-mail and phone drop their lines. For example, uid 42, no e-mail and
            // phone "123" give "Uid: 42\nPhone: 123".
            binding.tvInfo.text = "Uid: ${account.uid}" +
                    "${if (account.email?.isNotBlank() == true) "\nE-mail: ${account.email}" else ""}" +
                    "${if (account.phone?.isNotBlank() == true) "\nPhone: ${account.phone}" else ""}"
        }
    }

    override fun onDestroy() {
        mBottomDialogHelper.release()
        super.onDestroy()
    }

    /**
     * Force update bitmap avatar from the picked photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper handles the picker result and passes the picked bitmap to the block. The raw
        // bitmap is kept for upload, while the preview uses Avatar.newBitmapFromPhoto. A null
        // bitmap throws instead of being ignored.
        mBottomDialogHelper.onActivityResult(requestCode, resultCode, data) {
            if (it != null) {
                mBitmapNewAvatarSource = it
                binding.ivAccountAvatar.setImageBitmap(Avatar.newBitmapFromPhoto(it))
            } else throw NullPointerException("UserProfileActivity.onActivityResult: Could not handle a photo - bitmap is null!")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Callback for the avatar bitmap loaded from the network: redraws the avatar if there was no error.
     */
    internal fun onNetGetBitmap(data: Avatar.NetGetResponse) {
        // The avatar is redrawn only when the error message is empty. Unlike the call in the
        // account observer, this redraw passes no bitmap callback.
        if (data.errMsg.isEmpty()) {
            viewModel.account.value?.let{
                val dp = resources.getDimensionInDP(R.dimen.avatar_profile_size)
                binding.ivAccountAvatar.setImageBitmap(it.avatar.getBitmapOrInitials(false, dp, it.uid))
            }
        }
    }
    private fun updateAccountFromDialog() {
    }

    /**
     * Saves the new avatar locally, sends it to the server and then sends the profile.
     */
    private fun saveAndSendAvatarAndUserProfile() {
        // An avatar without an id first gets a random UUID. All bitmaps are written to the
        // database before the main bitmap is sent. Only a null result from the send goes on to the
        // profile request; any other value is shown as an error toast, and the screen stays open.
        mBitmapNewAvatarSource?.let{
            viewModel.account.value?.also { account ->

                if (account.avatar.mAid.isEmpty()) account.avatar.mAid = UUID.randomUUID()

                account.avatar.dbWriteAllBitmapsForCurrentUser(it)
                account.avatar.netSendMainBitmapForCurrentUser {
                    if (it == null)
                        netSendProfileAndExit(true)
                    else
                        toast("Failed send avatar to server. Error: $it")
                }
            }
        }
    }

    /**
     * Sends the profile name to the server and closes the screen when the profile was changed.
     */
    private fun netSendProfileAndExit(avatarJustSent: Boolean) {
        // This requires the account LiveData to hold a value when Save is pressed. There are three
        // outcomes: an error message is toasted; a null profile toasts "not changed" and keeps the
        // screen open; otherwise the name and initials are updated and the activity finishes.
        Net.putControlProfile(viewModel.account.value!!.name) { profileInfo, errorMessage ->
            if (errorMessage != null)
                toast(errorMessage)
            else {
                if (profileInfo == null)
                    toast(getString(R.string.profile_user_not_changed))
                else {
                    UserAccount.updateNameAndInitials(profileInfo)
                    finish()
                }
            }
        }
    }
}
