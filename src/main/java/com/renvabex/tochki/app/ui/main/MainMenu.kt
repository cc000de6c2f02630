/*
 * Shows the app's main menu as a bottom sheet and reports clicks to the host activity. When the
 * view is created, each item gets its icon and visibility, and the routes or vendors item is
 * highlighted according to the fragment argument. A click goes through selectMenuItemAndClose,
 * which calls MainMenuInteractionListener and then dismisses the sheet; the host must implement
 * that listener, and onDetach tells it the menu is gone. The account row is filled first from the
 * stored account, then refreshed after a profile request and an avatar download. The routes and
 * vendors items follow the current tariff and stay hidden in safe mode.
 */
package com.renvabex.tochki.app.ui.main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.fcm.pushMessages.PushMessage
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.getDimensionInDP
import com.renvabex.tochki.util.highlightWrongValue
import com.renvabex.tochki.util.isAvailable
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.log.Logs

/**
 * Основое меню приложения
 */
class MainMenu() : BottomSheetDialogFragment() {

    /**
     * Stores the enum's name rather than the enum itself; a null currentFragment stores null, so
     * currentFragment reads back null and no item gets the selected background.
     */
    constructor(currentFragment: MainActivity.CurrentFragment?) : this() {
        arguments = Bundle().apply { putString("CurrentFragment", currentFragment?.name) }
    }

    // Kept in the arguments, so a menu that the system recreates marks the same item.
    private val currentFragment get() = arguments?.getString("CurrentFragment")?.let { MainActivity.CurrentFragment.valueOf(it) }

    /**
     * The host activity must provide these callbacks; onMainMenuItemSelected receives the clicked
     * view's id, for example R.id.nav_settings.
     */
    interface MainMenuInteractionListener {
        fun onMainMenuDetached()
        fun onMainMenuItemSelected(id: Int)
    }

    /** слушатель событий меню */
    private var mListener: MainMenuInteractionListener? = null
    /**
     * Assigned at the start of onCreateView and replaced after a successful profile request;
     * reading it before onCreateView throws because it is lateinit.
     */
    private lateinit var mAccount: UserAccount

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Falls back to an empty UserAccount when no current account is stored, so the name and
        // avatar code below always has an object to read.
        mAccount = UserAccount.dbGetCurrent(true) ?: UserAccount()

        val view = inflater.inflate(R.layout.fragment_main_menu, container, false)

        var currentItem: TextView
        // Holds the launch intent for each external app check below, and is reused for the second
        // package.
        var intent: Intent?

        // Маршруты
        currentItem = view.findViewById(R.id.nav_routes)
        currentItem.setCompoundDrawablesWithIntrinsicBounds(
                Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_routes),
                null, null, null)
        setSelectedBackground(currentItem)

        // Поставщики
        currentItem = view.findViewById(R.id.nav_vendors)
        currentItem.setCompoundDrawablesWithIntrinsicBounds(
                Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_store),
                null, null, null)
        setSelectedBackground(currentItem)

        // Агент МТ2
        currentItem = view.findViewById(R.id.nav_mt2)
        // The item stays visible only when the package has a launch intent and isAvailable accepts
        // it for this context; if either check fails, the item is hidden.
        intent = activity?.packageManager?.getLaunchIntentForPackage("ru.agentplus.agentp2")
        if (intent != null)
            if (intent.isAvailable(currentItem.context))
                currentItem.setCompoundDrawablesWithIntrinsicBounds(
                    Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_app_mt),
                    null, null, null)
            else
                currentItem.visibility = View.GONE
        else
            currentItem.visibility = View.GONE

        // MT3
        currentItem = view.findViewById(R.id.nav_mt3)
        // Applies the same two checks to the second external package.
        intent = activity?.packageManager?.getLaunchIntentForPackage("com.agentplus.mt3")
        if (intent != null)
            if (intent.isAvailable(currentItem.context))
                currentItem.setCompoundDrawablesWithIntrinsicBounds(
                    Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_mt3),
                    null, null, null)
            else
                currentItem.visibility = View.GONE
        else
            currentItem.visibility = View.GONE

        // The setting only hides the item, but its icon and selection background are still set.
        currentItem = view.findViewById(R.id.nav_web_tochki_sv)
        if (!Settings.Main.getShowMenuWebTochkiSV())
            currentItem.visibility = View.GONE
        currentItem.setCompoundDrawablesWithIntrinsicBounds(
                Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_map),
                null, null, null)
        setSelectedBackground(currentItem)

        // Настройки
        currentItem = view.findViewById(R.id.nav_settings)
        currentItem.setCompoundDrawablesWithIntrinsicBounds(
                Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_settings),
                null, null, null)

        // Помощь
        currentItem = view.findViewById(R.id.nav_help)
        currentItem.setCompoundDrawablesWithIntrinsicBounds(
                Draw.mainMenuIconDrawableUntinted(currentItem.context, R.drawable.ic_help),
                null, null, null)

        // Уведомления
        currentItem = view.findViewById(R.id.nav_notifications)
        // The notifications item is shown only when any message exists, and it uses the badge icon
        // when at least one message is new.
        if (PushMessage.haveAnyMessages()) {
            // Если есть непрочтенные сообщения, то покажем это
            val drawableRes = if (PushMessage.haveNewMessages()) {
                R.drawable.ic_notifications_badge
            } else {
                R.drawable.ic_notifications
            }
            currentItem.setCompoundDrawablesWithIntrinsicBounds(
                    Draw.mainMenuIconDrawableUntinted(currentItem.context, drawableRes),
                    null, null, null)
            // Если есть новые уведомления, а пользователь еще не знает, как их открыть
            if (PushMessage.haveNewMessages() && !Settings.UserExperience.knowsHowToOpenPushMessages) {
                // Нужно проинформировать, что можно открыть
                currentItem.runDelayed(500) {
                    try {
                        // Runs 500 ms after creation to draw attention to the item; any exception
                        // is logged and swallowed, so the menu itself is unaffected.
                        highlightWrongValue(currentItem, 0)
                    } catch (ex: Exception) {
                        Logs.e("MainMenu", "Exception: $ex")
                    }
                }
            }
        } else {
            currentItem.visibility = View.GONE
        }

        // The first fill uses local data and passes true, so the avatar is also requested over the
        // network.
        updateAccountView(view, true)

        // слушаем клики
        val items = arrayOf(R.id.nav_avatar, R.id.nav_account, R.id.nav_mt2,
                            R.id.nav_mt3, R.id.nav_web_tochki_sv,
                            R.id.nav_routes, R.id.nav_vendors,
                            R.id.nav_settings, R.id.nav_help, R.id.nav_notifications)
        for (item in items) {
            // Ids that the layout does not contain are skipped rather than causing a failure.
            val menuItem = view.findViewById<View>(item) ?: continue
            menuItem.setOnClickListener {
                selectMenuItemAndClose(view, it.id)
                // если кликнули на уведомления, то более не показывать как открывать
                if (it.id == R.id.nav_notifications && !Settings.UserExperience.knowsHowToOpenPushMessages) {
                    // After the user opens notifications once, later menus no longer schedule the
                    // highlight hint.
                    Settings.UserExperience.knowsHowToOpenPushMessages = true
                }
            }
        }

        // On success, reloads the account from the database and redraws only if the name or avatar
        // changed, without another network avatar request; on error, the view is left as it is.
        UserAccount.netGetProfile { error ->
            if (error == null) {
                val oldAccount = mAccount
                mAccount = UserAccount.dbGetCurrent(true) ?: UserAccount()
                if (oldAccount.name != mAccount.name || oldAccount.avatar != mAccount.avatar) {
                    updateAccountView(view, false)
                }
            }
        }

        // Runs onTariffUpdate immediately and again each time the tariff changes, with this
        // fragment passed as the subscriber.
        Tariff.visor.subscribeAndInvoke(this) { onTariffUpdate(view) }

        // These items are hidden after the tariff call; because onTariffUpdate does nothing in
        // safe mode, they cannot reappear.
        if (MainApplication.isSafeMode) {
            view.findViewById<View>(R.id.nav_routes).visibility = View.GONE
            view.findViewById<View>(R.id.nav_vendors).visibility = View.GONE
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        DialogHelper.setOnShowBottomDialog(dialog)
        return dialog
    }

    /** При смене тарифа установим показывать или нет */
    private fun onTariffUpdate(view: View) {
        if (!MainApplication.isSafeMode) {
            // The visibility changes go through runOnUiThread, so they run on the UI thread
            // whichever thread the tariff callback comes from.
            view.context.runOnUiThread {
                // When useSensus is true, routes, vendors and the divider line are all shown; when
                // it is false, all three are hidden.
                val visibility = if (Tariff.current.useSensus) View.VISIBLE else View.GONE
                view.findViewById<View>(R.id.nav_routes).visibility = visibility
                view.findViewById<View>(R.id.nav_vendors).visibility = visibility
                view.findViewById<View>(R.id.lineUnderSwitches).visibility = visibility
            }
        }
    }

    /** Стилизуем **/
    override fun getTheme() = R.style.CustomBottomSheetDialog

    /** Установим выбранный фон у пункта меню */
    private fun setSelectedBackground(currentItem: View) {
        // Only Route and Vendors map to a menu item; any other value, or null, leaves every item
        // without the highlight.
        val selectedMenuItem: Int? = when (currentFragment) {
            MainActivity.CurrentFragment.Route   -> R.id.nav_routes
            MainActivity.CurrentFragment.Vendors -> R.id.nav_vendors
            else                                 -> null
        }
        // For example, with currentFragment Vendors, nav_routes gets a null background and
        // nav_vendors gets the selected shape.
        if (selectedMenuItem == null || currentItem.id != selectedMenuItem) {
            currentItem.background = null
        } else {
            currentItem.background = ContextCompat.getDrawable(
                requireContext(), R.drawable.shape_selected_menu_item
            )
        }
    }

    /**
     * Requests a bitmap or initials at the menu avatar size; when getBitmapOrInitials returns
     * null, the provider logo is shown instead, and callback receives the network response.
     */
    private fun setAccountImage(view: View, callback: ((Avatar.NetGetResponse) -> Unit)?) {
        val avatar = mAccount.avatar
        val size = MainApplication.context.resources.getDimensionInDP(R.dimen.avatar_menu_size)
        val bitmap = avatar.getBitmapOrInitials(true, size, mAccount.uid, callback)
        if (bitmap == null) {
            // сразу установим
            Provider.updateProvidersLogo(view.findViewById<ImageView>(R.id.ivAccountAvatar))
        } else {
            view.findViewById<ImageView>(R.id.ivAccountAvatar).setImageBitmap(bitmap)
        }
    }

    /** Изменяет ключевые поля для отображения выбора учетной записи
     * @param isAlsoRequestFromNet также обновлять через запрос в сеть */
    private fun updateAccountView(view: View, isAlsoRequestFromNet: Boolean) {
        view.findViewById<TextView>(R.id.tvAccountName).text = mAccount.name

        if (isAlsoRequestFromNet) {
            // When the fetch returns an empty error message, the image is set again with no
            // callback; that shows the downloaded picture and stops the request from repeating.
            setAccountImage(view) { data ->
                if (data.errMsg.isEmpty()) {
                    setAccountImage(view, callback = null)
                }
            }
        } else {
            setAccountImage(view, callback = null)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainMenuInteractionListener) {
            mListener = context
        } else {
            // Attaching to a host that does not implement the listener fails at once, so mListener
            // is never silently missing.
            throw RuntimeException("$context must implement MainMenuInteractionListener.")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The host is notified before the reference is cleared, so it can react while the menu is
        // still attached.
        mListener?.onMainMenuDetached()
        mListener = null
    }

    /** Визуально сменим пункт меню Маршруты/Поставщики с проверкой,
     * что все пока в этой вьюхе */
    private fun switchSelectedBackground(view: View, selectedItemId: Int) {
        // If the fragment is no longer attached, activity is null and nothing changes;
        // requireContext inside the block depends on this.
        activity?.run {
            runOnUiThread {
                // The old item is always the other one of routes and vendors; the backgrounds
                // change only if both views are still found.
                val oldSelected = view.findViewById<View>(if (selectedItemId == R.id.nav_routes)
                                                            R.id.nav_vendors
                                                          else
                                                            R.id.nav_routes)
                val newSelected = view.findViewById<View>(selectedItemId)
                if (newSelected != null && oldSelected != null) {
                    newSelected.background = ContextCompat.getDrawable(
                        requireContext(), R.drawable.shape_selected_menu_item
                    )
                    oldSelected.background = null
                }
            }
        }
    }

    /** Выбираем пункт меню */
    private fun selectMenuItemAndClose(mainView: View, selectedItemId: Int) {
        // For routes or vendors, the highlight moves at once and the listener is told on the next
        // frame. Any other item waits 200 ms in the background before it is reported and the sheet
        // dismissed on the UI thread.
        if (selectedItemId == R.id.nav_routes || selectedItemId == R.id.nav_vendors) {
            // переключение раскладки происходит быстро, а потому плавное закрытие не нужно
            switchSelectedBackground(mainView, selectedItemId)

            mainView.post {
                // закрываем само меню
                mListener?.onMainMenuItemSelected(selectedItemId)
                dismiss()
            }
        } else {
            // вроде новое вью и заставка плавное исчезновение
            runDelayedInBackground(200) {
                // If the menu was detached during the delay, activity is null, so nothing is
                // reported and dismiss is not called.
                activity?.run {
                    runOnUiThread {
                        mListener?.onMainMenuItemSelected(selectedItemId)
                        dismiss()
                    }
                }
            }
        }
    }
}
