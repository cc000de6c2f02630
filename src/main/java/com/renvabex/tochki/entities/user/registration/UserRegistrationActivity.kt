/*
 * Drives the sign-in screen: the user picks email or phone, enters a contact, asks the server to
 * deliver a four-digit password, then types it to log in and select the account. A FormState
 * Signal moves the form through EnterContact, WaitContactCheck and EnterPassword, and
 * onChangeFormState rebuilds the views for each state. Two Visor delegates hold the server-wait
 * flag and the contact type, and the contact-type subscriber restyles the contact field.
 * runSendContactAndWaitPassword posts the contact and sets up the auth client; loginUserByPassword
 * then sends the code, and processLoginResponse passes a success to selectAccount. One
 * PeriodicTask polls connectivity and refreshes the delivery options, and a second counts down
 * until the password can be requested again.
 */
package com.renvabex.tochki.entities.user.registration

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.Commands
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.help.HelpActivity
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.databinding.ActivityUserRegisterationBinding
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.Signal
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.afterMeasured
import com.renvabex.tochki.util.mtxToHtml
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.isNetworkAvailable
import com.renvabex.tochki.util.longToast
import com.renvabex.tochki.util.moveTo
import com.renvabex.tochki.util.onlyDigits
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.setHtml
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.shake
import com.renvabex.tochki.util.showKeyboard
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toUrlUri
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Dialog
import java.util.Locale
import java.util.UUID
import com.renvabex.tochki.util.RTime.mmSS
import com.renvabex.tochki.util.Draw.dpToPx

@Suppress("LocalVariableName")
class UserRegistrationActivity : FragmentActivity() {

    /**
     * Stages of the form, in the order a successful sign-in passes through them. Any stage can
     * drop back to EnterContact on a server error, on timer expiry or from the back handler.
     */
    enum class FormState {
        EnterContact,
        WaitContactCheck,
        EnterPassword
    }

    companion object {

        /**
         * Tag used by every log call in this class, including the Logs and Log calls in the
         * callbacks.
         */
        internal val LOG_TAG = className(this)

        private const val URL_HELP_LOGIN = "https://docs.example/info/common-user-authorization.html#Esli-ne-udayotsya-poluchit-parol"

        /**
         * Codes stored in mConnectionStateCode by updateConnectionState. Only a negative code
         * (NO_INTERNET) shows the animated warning icon, and NO_CHANGE updates the message without
         * replacing the stored code.
         */
        const val CONNECTION_STATE_EMPTY = 0
        const val CONNECTION_STATE_OTHER = 1
        const val CONNECTION_STATE_NO_INTERNET = -1
        const val CONNECTION_STATE_NO_CHANGE = 1000

        object Extra {
            const val ON_START_APP = "OnStartApp"
        }

        /**
         * Builds the launch intent, carrying onStartApp under Extra.ON_START_APP. CLEAR_TOP with
         * SINGLE_TOP reuses an existing instance in the task and finishes the activities above it
         * instead of stacking a second form.
         */
        fun newIntent(context: Context, onStartApp: Boolean): Intent {
            return Intent(context, UserRegistrationActivity::class.java)
                .putExtras(
                    Extra.ON_START_APP to onStartApp
                )
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    //********************
    //* Statuses
    //********************

    enum class PasswordDeliveryType(val code: Int, val id: String) {
        /**
         * The code is the value findByCode matches. The id is passed to Net.initRestAuth as the
         * requested delivery channel once the contact is accepted.
         */
        SMS(0, "sms"),
        Call(1, "call"),
        Email(2, "email");

        companion object {
            /**
             * Linear search over all values; returns null for a code no entry has, e.g. 3.
             */
            fun findByCode(code: Int): PasswordDeliveryType? {
                for (it in PasswordDeliveryType.values()) {
                    if (it.code == code) {
                        return it
                    }
                }
                return null
            }

            /**
             * Email is also what waitingPasswordDeliveryType returns for phone input when neither
             * SMS nor Call is checked.
             */
            fun default(): PasswordDeliveryType {
                return Email
            }
        }

    }

    /**
     * Set to Login just before the contact is posted; loginUserByPassword picks the password
     * request by this value and shows an error toast while it is still None.
     */
    enum class LoginType {
        None,
        Login,
        AcceptInvitation
    }

    //********************
    //* Variables
    //********************

    internal var mLoginType = LoginType.None
    /**
     * True when launched with Extra.ON_START_APP. It decides whether back closes the whole app and
     * whether the toolbar gets a navigation button.
     */
    private var mOnStartApp = false
    /**
     * Invitation code returned with the login response. When non-empty, selectAccount posts it
     * before fetching the profile.
     */
    private var mUserInvitationCode: String? = null

    /**
     * Holds the one dialog currently shown, so each new dialog assignment and each dismiss go
     * through the same slot.
     */
    internal val mDialogHelper = DialogHelper(this) // Dialog handler

    enum class SwitchContactType {
        Email,
        Phone
    }

    /**
     * Observable holders behind mModeWaitServerResponse and mSwitchContactType. onCreate
     * subscribes to both, so assigning either property is how the rest of the form learns of the
     * change.
     */
    data class Visors(
        val waitServerResponse: Visor<Boolean> = Visor(false),
        val switchContactType: Visor<SwitchContactType> = Visor(SwitchContactType.Email)
    )
    private val visors = Visors()
    /**
     * True from posting the contact until an error, a timer expiry or a back confirmation.
     * runSendContactAndWaitPassword returns early while it is set, which blocks a second
     * concurrent login post.
     */
    internal var mModeWaitServerResponse by visors.waitServerResponse
    /**
     * The setter is private: only onCreate, the two switch labels (in EnterContact only) and the
     * initial restore from settings change the contact type.
     */
    internal var mSwitchContactType by visors.switchContactType
        private set
    /**
     * True only after the last HEAD request succeeded and its accept value mentioned a call. When
     * false, the phone helper text falls back to the SMS wording.
     */
    private var mModeShowDeliveryOptions = false
    /**
     * elapsedRealtime of the last successful delivery-options request; gates re-requests to at
     * most one per minute.
     */
    private var mNetLastUpdateTimeOfDeliveryOptions = 0L
    /**
     * elapsedRealtime of the last delivery-options attempt, successful or not; gates attempts to
     * one per 15 s.
     */
    private var mNetTimeOfCallCheckDeliveryOptionsAfterTime = 0L

    internal lateinit var firebaseAnalytics: FirebaseAnalytics

    internal val signalFormState = Signal(FormState.EnterContact)

    internal lateinit var mBinding: ActivityUserRegisterationBinding

    //********************
    //* Request account data
    //********************

    private val mAccount = UserAccount()

    //********************
    //* Periodic Check Connection
    //********************
    private val mPeriodicCheckConnection = PeriodicTask(this)
    /**
     * Starts EMPTY; the periodic connectivity check compares it with NO_INTERNET so that it does
     * not re-show the reconnect message on every tick.
     */
    private var mConnectionStateCode = CONNECTION_STATE_EMPTY
    /**
     * Created once and reused. Its onAnimationEnd restarts the warning animation five seconds
     * later, and hideConnectionStateView unregisters it from the current drawable.
     */
    private var mAnimationIconWarningCallback: Animatable2Compat.AnimationCallback? = null

    //********************
    //* Code timer
    //********************
    private val mTimeoutForRepeatSend = PeriodicTask(this)
    /**
     * uptimeMillis when the resend countdown began; each timer tick measures elapsed time from
     * here.
     */
    private var mTimeOfStartOfTimeoutForRepeatSend = 0L
    /**
     * Countdown length in ms: 60000 for SMS, 90000 for Call and Email.
     */
    private var mWaitTimeOfEndOfTimeoutForRepeatSend = 0L
    /**
     * elapsedRealtime when a password was last sent. 0 means no request is pending;
     * processLoginResponse resets it to 0.
     */
    private var mTimeOfWaitingFromServerPasswordResponseSince = 0L

    /**
     * Click tracking for the hidden internal-code mode. Once highlight becomes true it is never
     * reset here, and from then on the contact text is handed to Commands.processInternalCode
     * instead of being posted.
     */
    data class InternalCodeData(
        var highlight: Boolean = false,
        var clickCounter: Int = 0,
        var lastClickTime: Long = 0,
    )
    private val mInternalCode = InternalCodeData()

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Orientation is locked before super.onCreate so the activity is laid out in portrait from
         * its first layout pass.
         */
        setPortraitOrientation()

        super.onCreate(savedInstanceState)

        Logs.ni(LOG_TAG, "onCreate(): name: " + Settings.Account.name + " uid: " + Settings.Account.uid + ", appId: " + Settings.Account.appId)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics

        /**
         * The binding must exist before updateConnectionState and every listener below, since they
         * all touch mBinding views.
         */
        mBinding = ActivityUserRegisterationBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        val extras = intent.extras
        if (extras != null) {
            mOnStartApp = extras.getBoolean(Extra.ON_START_APP, false)
        }
        /**
         * The password row stays hidden until the EnterPassword state shows it.
         */
        mBinding.llCodeAndName.visibility = View.GONE

        /**
         * Called with no message, so it clears the connection views and resets the state code to
         * EMPTY.
         */
        updateConnectionState()

            // Section Toolbar
            val toolbar = mBinding.actionbar
            toolbar.title = getString(R.string.login_title)

            // set options
            toolbar.inflateMenu(R.menu.user_registration_options)

            /**
             * Help opens the help screen; the two send actions open the LogSender dialog for the
             * log or the database, reusing mDialogHelper.
             */
            toolbar.setOnMenuItemClickListener{ menuItem ->
                when (menuItem.itemId) {
                    R.id.action_help -> {
                        val intent = Intent(this, HelpActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    R.id.action_send_log -> {
                        LogSender.showDialog(mDialogHelper, toolbar.context, LogSender.SendDataType.Log)
                        true
                    }
                    R.id.action_send_db -> {
                        LogSender.showDialog(mDialogHelper, toolbar.context, LogSender.SendDataType.DB)
                        true
                    }
                    else -> false
                }
            }

            /**
             * A form opened at app start has no screen to return to, so the navigation button is
             * only set up for launches from inside the app.
             */
            if (!mOnStartApp) {
                toolbar.setTitleAndOnBackHandler(null)
                toolbar.setNavigationContentDescription(R.string.nav_button_content_description)
            }
        // end Section Toolbar

        mBinding.tvVersion.text = getString(R.string.full_version_value, Settings.Ver.getFullName(true))

        // Section Contacts setup
        val mEtContact = mBinding.etContact

        /**
         * The watcher formats phone input as it is typed and re-evaluates whether the get-password
         * button is enabled after every edit.
         */
        mEtContact.addTextChangedListener(mContactEditWatcher)
        // Five rapid clicks on the contact field switch it to internal code input
        mEtContact.setOnClickListener {
            if (!mInternalCode.highlight) {
                // A click more than 600 ms after the previous one restarts the count at 1, so the
                // fifth click counts only if each gap stayed within 600 ms.
                if (SystemClock.uptimeMillis() - mInternalCode.lastClickTime > 600L) { // Count only rapid clicks
                    mInternalCode.clickCounter = 1
                } else {
                    mInternalCode.clickCounter += 1
                }
                mInternalCode.lastClickTime = SystemClock.uptimeMillis()

                // Exactly the fifth rapid click turns on highlight and recolors the field outline;
                // later clicks are ignored because highlight stays true.
                if (mInternalCode.clickCounter == 5) {
                    mInternalCode.highlight = true
                    mBinding.tilContact.boxStrokeColor = mEtContact.context.colorFromRes(R.color.color_highlight_valid_value)
                }
            }
        }
        /**
         * Any of the four submit actions behaves like the get-password button when the form is
         * ready. Returning false lets the keyboard do its default handling, while true consumes
         * the action so the keyboard stays open for correction.
         */
        mEtContact.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i(LOG_TAG, "OnEditorActionListener Action: $actionId")

                if (readyToGetPassword()) {
                    runSendContactAndWaitPassword()
                    false
                } else {
                    // A contact can be valid while the form is not ready, for example a phone
                    // number with no delivery option checked; only an invalid contact gets the
                    // shake and toast.
                    if (!isValidContact()) {
                        mBinding.flContact.shake()
                        MainApplication.oneToast(
                                getString(if (mSwitchContactType == SwitchContactType.Email) R.string.enter_valid_email
                                            else R.string.registration_invalid_phone_number))
                    }
                    true
                }
            } else {
                false
            }

        }
        /**
         * Wires the clear button to empty the contact field; the watcher then hides the button
         * once the text is empty.
         */
        Dialog.clearButtonPrepare(mBinding.ivClearContact, mBinding.etContact)

        /**
         * Switching SMS/Call refreshes the helper text and the enabled state of the get-password
         * button.
         */
        mBinding.rgOptionsOfReceivingCode.setOnCheckedChangeListener { _, _ ->
            onChangedRGOptionsOfReceivingCode() }
        // end Section Contacts setup

        // Section Password setup
        val mEtPassword = mBinding.etPassword
        mEtPassword.addTextChangedListener(mPasswordEditWatcher)
        /**
         * A submit with exactly four characters logs in. Fewer shakes the password row, asks for
         * four digits and reveals the can't-get-password button.
         */
        mEtPassword.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE -> {

                    // onPasswordChanged also logs in when the fourth character arrives, so a
                    // submit after that reaches loginUserByPassword a second time; its 5 s guard
                    // drops that repeat while the first request is pending.
                    if (mEtPassword.text.length == 4) {
                        loginUserByPassword(mEtPassword.text.toString())
                        false
                    } else {
                        mBinding.clPassword.shake()
                        MainApplication.oneToast(getString(R.string.msg_enter_4_digits))
                        showCantGetPassword()
                        true
                    }
                }
                else -> false
            }
        }
        val ivClearPassord = mBinding.ivClearPassord
        /**
         * The predicate blocks clearing the code while a password request is waiting for the
         * server.
         */
        Dialog.clearButtonPrepare(ivClearPassord, mBinding.etPassword) {
            !isWaitingPasswordServerResponse()
        }
        /**
         * Sets the initial visibility of the password clear button from the current, normally
         * empty, text.
         */
        Dialog.clearButtonShowOrHide(ivClearPassord, mBinding.etPassword.text.length > 0, false)


        mBinding.btGetPassword.setOnClickListener { runSendContactAndWaitPassword() }
        mBinding.btCantGetPassword.setOnClickListener { showHelpLogin() }

        /**
         * Polls connectivity with a 3000 ms period and moves view changes onto the UI thread.
         * While online in EnterContact it also asks for delivery options; that request throttles
         * itself.
         */
        mPeriodicCheckConnection.start(3000) {
            val context = this
            if (context.isNetworkAvailable()) {
                runOnUiThread {
                    hideConnectionState()

                    if (signalFormState.value == FormState.EnterContact) {
                        netGetPasswordDeliveryTypes()
                    }
                }
            } else if (mConnectionStateCode != CONNECTION_STATE_NO_INTERNET) {
                runOnUiThread {
                    updateConnectionState(getString(R.string.icon_connection_state_reconnection), CONNECTION_STATE_NO_INTERNET)
                }
            }
        }
        // end Section Password setup

        // Clear data of current account
        UserAccount.clearEverywhere()

        // Warn about the use of GPS
        val dialog = Dialog.onOkCancel(this, "", getString(R.string.msg_user_warning_about_the_use_of_GPS),
                arrayOf(getString(R.string.accept), getString(R.string.refuse)))
        { isClickOk ->
            mDialogHelper.dialog?.dismiss()
            // Accepting the GPS warning runs the update check and raises the keyboard; refusing
            // closes the form through exit().
            if (isClickOk) {
                AppUpdater.checkForUpdate(this, mDialogHelper, 2, OnCreateExitHandler(this))

                mBinding.etContact.post { this.mBinding.etContact.showKeyboard() }
            } else {
                exit()
            }
        }
        /**
         * The warning cannot be dismissed by back or by touching outside, so one of the two
         * buttons has to be chosen.
         */
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        mDialogHelper.dialog = dialog

        /**
         * Restores the contact type and radio button from the delivery type saved at the last
         * send. These assignments happen before the subscriptions below, which then style the
         * views for the restored value.
         */
        when (Settings.UserExperience.passwordDeliveryType) {
            PasswordDeliveryType.SMS -> {
                mSwitchContactType = SwitchContactType.Phone
                mBinding.rbSMS.isChecked = true
            }
            PasswordDeliveryType.Call -> {
                mSwitchContactType = SwitchContactType.Phone
                mBinding.rbCall.isChecked = true
            }
            else -> {
                mSwitchContactType = SwitchContactType.Email
            }
        }

        // Section Switchers Contact Type
            mBinding.tvSwitchEmail.setOnClickListener {
                // The contact type can only change while the contact is editable; in later states
                // the labels are also disabled.
                if (signalFormState.value == FormState.EnterContact) {
                    mSwitchContactType = SwitchContactType.Email
                }
            }
            mBinding.tvSwitchPhone.setOnClickListener {
                if (signalFormState.value == FormState.EnterContact) {
                    mSwitchContactType = SwitchContactType.Phone
                }
            }
        // end Section Switchers Contact Type

        // Section Password view elements
            mBinding.tvPwdChar1.setOnClickListener { showPasswordKeyboard() }
            mBinding.tvPwdChar2.setOnClickListener { showPasswordKeyboard() }
            mBinding.tvPwdChar3.setOnClickListener { showPasswordKeyboard() }
            mBinding.tvPwdChar4.setOnClickListener { showPasswordKeyboard() }
        // end Section Password view elements

        signalFormState.subscribeAndInvoke(this) {
            onChangeFormState(it)
        }

        visors.waitServerResponse.subscribe(this) {
            onChangeModeWaitServerResponse(it)
        }

        visors.switchContactType.subscribeAndInvoke(this) {
            onChangeSwitchContactType(it)
        }

        /**
         * Routes back presses, including gestures, to onBackPressedHandler, which may finish the
         * app or ask for confirmation.
         */
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedHandler()
            }
        })

        /**
         * Runs once the layout is measured, because positioning the clear button needs its real
         * width.
         */
        afterMeasured {
            if (signalFormState.value == FormState.EnterContact) {
                mBinding.etContact.post { this.mBinding.etContact.showKeyboard() }
            }

            mBinding.ivClearContact.post {
                // The offset is half the button width plus 6 dp, negated. With a 48 px button and
                // 6 dp = 18 px, moveX = 24 + 18 = 42 px.
                val marginLeftDelta = 6F.dpToPx
                val moveX = mBinding.ivClearContact.width / 2 + marginLeftDelta
                mBinding.ivClearContact.moveTo(mBinding.etContact, 1F, 0.5F, -moveX)
            }
        }
    }

    private fun fillTestContact(activity: UserRegistrationActivity, view: View): Boolean {
        activity.mBinding.etContact.setText("+70000000000")
        return false
    }


    private fun showPasswordKeyboard() {
        mBinding.etPassword.showKeyboard()
    }

    //********************
    //* Contact
    //********************

    private fun onBackPressedHandler() {
        // In contact entry, back only closes the app when the form was opened at app start.
        // Otherwise it is ignored. In later states, confirming closes the app when the form was
        // opened at app start, and otherwise returns to contact entry.
        if (signalFormState.value == FormState.EnterContact) {
            // finishAffinity closes every activity of this task, not just the form.
            if (mOnStartApp) {
                finishAffinity()
            }
        } else {
            if (mOnStartApp) {
                mDialogHelper.dialog = Dialog.onYesNo("", getString(R.string.dialog_message_waiting_password_exit_app), this) {
                    mDialogHelper.dialog?.dismiss()
                    finishAffinity()
                }
            } else {
                mDialogHelper.dialog = Dialog.onYesNo("", getString(R.string.dialog_message_waiting_password_exit_form), this) {
                    mDialogHelper.dialog?.dismiss()
                    // Returning to contact entry also clears the wait flag so the contact can be
                    // sent again.
                    signalFormState.send(FormState.EnterContact)
                    mModeWaitServerResponse = false
                }
            }
        }
    }

    /**
     * Trims before checking length, so four characters padded with spaces still count as four.
     */
    private fun onEnterPassword() {
        val sPwd = mBinding.etPassword.text.toString().trim()

        if (sPwd.length < 4) {
            mBinding.clPassword.shake()
            showCantGetPassword()
        } else {
            loginUserByPassword(sPwd)
        }
    }

    /**
     * Restyles the contact field for the chosen type and clears text that belongs to the other
     * type. A '+' prefix marks phone input; anything else counts as email input.
     */
    private fun onChangeSwitchContactType(value: SwitchContactType) {
        when (value) {
            SwitchContactType.Email -> {
                run {
                    mBinding.clDeliveryOptions.visibility = View.GONE

                    mBinding.tvSwitchEmail.setTextColor(
                        colorFromAttr(android.R.attr.textColor))
                    mBinding.tvSwitchPhone.setTextColor(
                        colorFromAttr(R.attr.textColorSecondary))

                    mBinding.vSwitchEmailBkg.visibility = View.VISIBLE
                    mBinding.vSwitchPhoneBkg.visibility = View.INVISIBLE

                    mBinding.tilContact.helperText = getString(R.string.registration_comment_will_receive_an_incoming_email)
                    mBinding.etContact.hint = getString(R.string.reg_email_hint)

                    mBinding.etContact.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    val phone = mBinding.etContact.text
                    // A leftover phone number such as "+7 912…" is cleared when switching to
                    // email.
                    if (phone?.startsWith('+') == true) {
                        mBinding.etContact.text?.clear()
                    }
                }
            }
            SwitchContactType.Phone -> {
                run {
                    // Shown here unconditionally; onChangeModeDeliveryOptions narrows it to the
                    // server-reported mode on its next call in EnterContact.
                    mBinding.clDeliveryOptions.visibility = View.VISIBLE

                    onChangedRGOptionsOfReceivingCode()

                    mBinding.tvSwitchPhone.setTextColor(
                        colorFromAttr(android.R.attr.textColor))
                    mBinding.tvSwitchEmail.setTextColor(
                        colorFromAttr(R.attr.textColorSecondary))

                    mBinding.vSwitchPhoneBkg.visibility = View.VISIBLE
                    mBinding.vSwitchEmailBkg.visibility = View.INVISIBLE

                    mBinding.etContact.hint = getString(R.string.reg_phone_number_hint)
                    mBinding.etContact.inputType = InputType.TYPE_CLASS_PHONE
                    val text = mBinding.etContact.text
                    // Non-empty text without '+', such as an email, is cleared; text already
                    // starting with '+' is kept.
                    if (text != null && text.isNotEmpty() && text?.startsWith('+') == false) {
                        text?.clear()
                    }
                }
            }
        }

        enableDisableBtGetPassword()
    }

    /**
     * Normalizes phone input to a '+' international form and then to the locale's format. Edits
     * are skipped in email mode and on deletions.
     */
    private val mContactEditWatcher = object : TextWatcher {
        // after from beforeTextChanged is 0 for pure deletions, so backspacing over formatting
        // characters is not undone by reformatting.
        private var mAfter = 0
        // Re-entry guard: clear() and append() below fire afterTextChanged again, and this flag
        // stops that nested call from formatting a second time.
        private var mFormatting = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            mAfter = after
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (mSwitchContactType == SwitchContactType.Phone) {
                if (!mFormatting) {
                    mFormatting = true
                    if (mAfter != 0) {
                        var formatted = s.toString()
                        // A leading 8 becomes +7 ("8912" → "+7912"), a leading 9 gets +7 prepended
                        // ("912" → "+7912"), and other input without '+' gets '+' ("123" →
                        // "+123"). Input with several '+' keeps only one at the front ("+1+2" →
                        // "+12").
                        if (formatted.startsWith('8')) formatted = "+7" + formatted.substring(1) else
                        if (formatted.startsWith('9')) formatted = "+7$formatted" else
                        if (!formatted.startsWith('+')) formatted = "+$formatted" else {
                            // if start by '+' and has more than one occurrence, remove others
                            var signCount = 0
                            for (e in formatted) {
                                if (e == '+') signCount++
                            }
                            if (signCount > 1) formatted = "+${formatted.replace("+", "", ignoreCase = true)}" //remove all '+' and append to start of string
                        }

                        // PhoneNumberUtils.formatNumber returns null when it cannot format the
                        // number, in which case the '+' form from above is kept.
                        val reformatted = PhoneNumberUtils.formatNumber(formatted, Locale.getDefault().country)
                        if (s != null && reformatted != null) {
                            formatted = reformatted
                        }

                        // The editable is replaced only on a real change, which also keeps the
                        // cursor in place for edits that need no reformatting.
                        if (formatted != s.toString()) {
                            s?.clear()
                            s?.append(formatted)
                        }
                    }
                    mFormatting = false
                }
            }
            // Runs for both contact types, so the clear button and the get-password button follow
            // every edit.
            Dialog.clearButtonShowOrHide(mBinding.ivClearContact, s.toString().isNotEmpty(), false)

            enableDisableBtGetPassword()
        }
    }

    /**
     * Entry point of both the get-password button and the keyboard submit. The checks run in
     * order: internal-code mode first, then offline, then an already pending request, then a phone
     * length check.
     */
    private fun runSendContactAndWaitPassword() {
        if (mInternalCode.highlight) {
            checkInternalCode()
        } else if (mConnectionStateCode == CONNECTION_STATE_NO_INTERNET) {
            toast(getString(R.string.icon_connection_state_reconnection))
        } else {
            if (mModeWaitServerResponse) {
                return
            }

            val sContact = mBinding.etContact.text.toString().trim()

            if (mSwitchContactType == SwitchContactType.Phone) {
                // Needs at least 10 digits from onlyDigits(14), e.g. "+7 912 345-67-8" gives 10
                // digits and passes. The enabled state of the button uses isValidContact, which
                // needs 11.
                if (sContact.onlyDigits(14).length < 10) {
                    MainApplication.oneToast(getString(R.string.registration_invalid_phone_number), true)
                    mBinding.flContact.shake()
                    return
                }
            }

            // The form switches before the request is made, so the contact is shown read-only
            // while the server checks it.
            signalFormState.send(FormState.WaitContactCheck)
            updateConnectionState()

            // The account carries exactly one contact; the other is nulled so a previous attempt
            // cannot leak into this request.
            if (mSwitchContactType == SwitchContactType.Email) {
                mAccount.email = sContact
                mAccount.phone = null
            } else {
                mAccount.email = null
                mAccount.phone = sContact
            }

            // Saved here so the next launch restores the same tab and radio button in onCreate.
            Settings.UserExperience.passwordDeliveryType = waitingPasswordDeliveryType()

            mLoginType = LoginType.Login
            Net.initRestControl("")

            mModeWaitServerResponse = true
            // On error the form returns to EnterContact. UNAUTHORIZED shakes and then runs
            // RunSendContactCantGetPassword; BAD_REQUEST shows the invalid-contact toast; any
            // other error text is shown raw.
            Net.postControlLogin(mAccount.phone, mAccount.email) { login: RestControl.PResponseControlLogin?, errText: String? ->
                if (login == null && errText != null) {
                    mModeWaitServerResponse = false
                    signalFormState.send(FormState.EnterContact)

                    if (errText == "UNAUTHORIZED") {
                        mBinding.flContact.shake(RunSendContactCantGetPassword(this))
                    } else if (errText == "BAD_REQUEST") {
                        MainApplication.oneToast(
                                getString(if (mSwitchContactType == SwitchContactType.Email) R.string.registration_invalid_email
                                            else R.string.registration_invalid_phone_number), true)
                        mBinding.flContact.shake()
                    } else {
                        longToast("Error: $errText")
                    }
                } else if (login != null) {
                    // The auth location and temporary JWT are both required. Only then is the auth
                    // client set up with the chosen channel id and the password wait started, for
                    // a login or for an invitation depending on invitationInternal.
                    if (login.location.isNotEmpty() && login.jwtTemporary.isNotEmpty()) {
                        Settings.Server.urlAuth = login.location
                        mUserInvitationCode = login.invitationCode
                        Net.initRestAuth(login.jwtTemporary, login.location, waitingPasswordDeliveryType().id)

                        if (login.invitationInternal == null) {
                            Net.postControlLoginWaitPassword(RunSendContactPasswordError(this))
                        } else {
                            Net.postControlInvitationWaitPassword(RunSendContactAcceptInvitation(this))
                        }
                    }
                }
            }
        }
    }

    /**
     * In internal-code mode any text is valid. Otherwise a phone needs at least 11 digits, e.g.
     * "+7 912 345-67-89" gives 11, and an email must match Patterns.EMAIL_ADDRESS after trimming.
     */
    private fun isValidContact(): Boolean {
        var result = false

        if (!mInternalCode.highlight) {
            if (mSwitchContactType == SwitchContactType.Phone) {
                result = mBinding.etContact.text.toString().onlyDigits(14).length >= 11
            } else if (mSwitchContactType == SwitchContactType.Email) {
                result = Patterns.EMAIL_ADDRESS.matcher(mBinding.etContact.text.toString().trim()).matches()
            }
        } else {
            result = true
        }

        return result
    }

    /**
     * Email needs only a valid address. A phone also needs SMS or Call checked, so with neither
     * radio selected the button stays disabled even for a valid number.
     */
    private fun readyToGetPassword(): Boolean {
        var result = false

        if (mInternalCode.highlight) {
            result = true
        } else {
            if (mSwitchContactType == SwitchContactType.Email && isValidContact()) {
                result = true
            } else if (mSwitchContactType == SwitchContactType.Phone && isValidContact()) {
                if (mBinding.rbSMS.isChecked || mBinding.rbCall.isChecked) {
                    result = true
                }
            }
        }

        return result
    }

    private fun enableDisableBtGetPassword() {
        mBinding.btGetPassword.isEnabled = readyToGetPassword()
        if (mBinding.btGetPassword.isEnabled) {
            // Posted so the scroll runs after layout, bringing the newly enabled button into view.
            mBinding.svContent.post {
                val binding = mBinding
                binding.svContent.smoothScrollTo(0, mBinding.svContent.height)
            }
        }
    }

    //********************
    //* Password
    //********************

    private val mPasswordEditWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            onPasswordChanged(s.toString())
        }
    }

    /**
     * Mirrors the hidden editor into the four boxes by padding with spaces and taking four
     * characters: "12" becomes "12  " and fills the boxes with "1", "2", " ", " ". Text longer
     * than four characters is cut to its first four.
     */
    private fun onPasswordChanged(newValue: String) {
        val pins = arrayOf(mBinding.tvPwdChar1, mBinding.tvPwdChar2, mBinding.tvPwdChar3, mBinding.tvPwdChar4)

        val rawCode = (newValue + "    ").take(4)

        for (index in 0 until 4) {
            pins[index].text = rawCode.substring(index, index+1)
        }

        Dialog.clearButtonShowOrHide(mBinding.ivClearPassord, newValue.isNotEmpty(), true)

        // Reaching four characters submits at once, with no separate confirm step.
        if (newValue.length == 4) {
            onEnterPassword()
        }
    }

    //********************
    //* Methods
    //********************

    private fun netGetPasswordDeliveryTypes() {
        // Both gates use elapsedRealtime. A success blocks repeats for 60 s and any attempt blocks
        // repeats for 15 s, so an error leads to a retry on the first connectivity tick after 15
        // s.
        val timeMs = SystemClock.elapsedRealtime()
        if ((timeMs - mNetLastUpdateTimeOfDeliveryOptions) < 60000) { // check no often then one per minute
            return
        }

        if ((timeMs - mNetTimeOfCallCheckDeliveryOptionsAfterTime) < 15000) { // check no often then 15 seconds
            return
        }

        mNetTimeOfCallCheckDeliveryOptionsAfterTime = SystemClock.elapsedRealtime()

        Net.initRestControl("")
        Net.headControlLogin { rawAcceptValue, errText ->
            if (errText == null) {
                mNetLastUpdateTimeOfDeliveryOptions = SystemClock.elapsedRealtime()
            }

            // Any error hides the delivery options. Otherwise they are shown only if the accept
            // value contains "call", case-insensitive, e.g. "sms, call".
            mModeShowDeliveryOptions = errText == null && rawAcceptValue?.contains("call", true) == true

            // The result arrives from the network callback, so the view update is moved to the UI
            // thread.
            runOnUiThread {
                onChangeModeDeliveryOptions()
            }
        }
    }

    private fun onChangedRGOptionsOfReceivingCode() {
        // Order matters: email wins first. SMS wording is then used when SMS is checked or the
        // options are hidden, so a hidden Call choice never shows the call text. A single space is
        // used when options are shown but nothing is checked.
        val commentText = when {
            mSwitchContactType == SwitchContactType.Email -> {
                getString(R.string.registration_comment_will_receive_an_incoming_email)
            }
            mBinding.rbSMS.isChecked || !mModeShowDeliveryOptions -> {
                getString(R.string.phone_registration_comment_sms_code_will_be_sent)
            }
            mBinding.rbCall.isChecked -> {
                getString(R.string.registration_comment_will_receive_an_incoming_call)
            }
            else -> " "

        }
        mBinding.tilContact.helperText = commentText

        enableDisableBtGetPassword()
    }

    /**
     * Derived from the current tab and radio buttons, not from the saved setting; the send, the
     * countdown length and the code comment all read it here.
     */
    internal fun waitingPasswordDeliveryType(): PasswordDeliveryType {
        return if (mSwitchContactType == SwitchContactType.Email) {
            PasswordDeliveryType.Email
        } else {
            if (mBinding.rbCall.isChecked) {
                PasswordDeliveryType.Call
            } else if (mBinding.rbSMS.isChecked) {
                PasswordDeliveryType.SMS
            } else {
                PasswordDeliveryType.default()
            }
        }
    }

    private fun onChangeModeDeliveryOptions() {
        // Only acts in EnterContact on the phone tab, so a late HEAD response cannot bring the
        // options back during password entry.
        if (signalFormState.value == FormState.EnterContact && mSwitchContactType == SwitchContactType.Phone) {
            mBinding.clDeliveryOptions.visibility = if (mModeShowDeliveryOptions) View.VISIBLE else View.GONE

            onChangedRGOptionsOfReceivingCode()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onChangeModeWaitServerResponse(isWait: Boolean) {
    }

    /**
     * Runs after the account is saved: it stops the tracking service if the application exists,
     * resets the network connection state and then loads the profile into
     * SelectAccountResultHandler.
     */
    private fun selectAccountFinal(activity: UserRegistrationActivity) {

        val app = MainApplication.contextNullable
        app?.stopTrackingService()

        Net.resetConnectionState()

        UserAccount.netGetProfile(SelectAccountResultHandler(activity))
    }

    private fun selectAccount() {
        // A stored uid of 0 means no previous user; a different non-zero uid means another user
        // signed in, so that user's database is deleted and recreated before saving.
        val userUid = UserAccount.dbGetCurrentUid()
        if (userUid != 0L && userUid != mAccount.uid) {
            // user changed -> replace db
            RDatabase.deleteDB(this)

            MainApplication.contextNullable?.initConnectionAndDB()
        } // else (userUid == 0L) is this is first user

        mAccount.dbSaveNew()
        Net.setRestControlToWorkMode()

        // When there is an invitation, it is posted first, and the profile is loaded only if that
        // post reports no error; an error leaves the user on this form with a toast.
        val invitationCode = mUserInvitationCode
        if (invitationCode == null || invitationCode.isEmpty()) {
            selectAccountFinal(this)
        } else {
            Net.postInvitation(invitationCode) { error ->
                if (error != null) {
                    toast(error)
                } else {
                    selectAccountFinal(this)
                }
            }
        }
    }

    /**
     * Only a stored NO_INTERNET is cleared, so other messages survive when connectivity ticks come
     * in.
     */
    private fun hideConnectionState() {
        if (mConnectionStateCode == CONNECTION_STATE_NO_INTERNET) updateConnectionState()
    }

    private fun hideConnectionStateView() {
        run {
            mBinding.pbWait.visibility = View.INVISIBLE
            mBinding.btWarning.visibility = View.INVISIBLE

            // Stops and detaches the callback from the current drawable so its onAnimationEnd does
            // not schedule a restart after the icon is hidden.
            val animatableDrawable = mBinding.btWarning.drawable as? AnimatedVectorDrawableCompat
            if (animatableDrawable != null) {
                if (mAnimationIconWarningCallback != null) {
                    animatableDrawable.stop()
                    animatableDrawable.unregisterAnimationCallback(mAnimationIconWarningCallback!!)
                }
            }

            mBinding.tvConnectionState.text = ""
            mBinding.tvConnectionState.visibility = View.INVISIBLE
        }
    }

    /**
     * An empty message clears everything and stores EMPTY. Otherwise the message is shown and the
     * state stored unless it is NO_CHANGE. isWait then shows the progress bar, a negative code
     * shows the animated warning, and any other case hides both but keeps the text.
     */
    private fun updateConnectionState(msgState: String = "", state: Int = CONNECTION_STATE_OTHER, isWait: Boolean = false) {
        if (msgState.isEmpty()) {
            hideConnectionStateView()
            mConnectionStateCode = CONNECTION_STATE_EMPTY
        } else {
            mBinding.tvConnectionState.text = msgState
            mBinding.tvConnectionState.visibility = View.VISIBLE
            if (state != CONNECTION_STATE_NO_CHANGE) mConnectionStateCode = state
        }

        if (isWait) {
            mBinding.pbWait.visibility = View.VISIBLE
        } else if (mConnectionStateCode < 0) {
            mBinding.pbWait.visibility = View.INVISIBLE

            // The warning is built only when it is not already visible, so repeated NO_INTERNET
            // calls do not restart the animation.
            if (mBinding.btWarning.visibility != View.VISIBLE) {
                if (mAnimationIconWarningCallback == null) {
                    mAnimationIconWarningCallback = object : Animatable2Compat.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable?) {
                            val self = this@UserRegistrationActivity

                            // Restart the warning animation every 5 seconds while visible
                            mBinding.btWarning.postDelayed(
                                {
                                    // The restart is skipped once the icon is hidden. If the app
                                    // went to the background, the whole connection view is hidden,
                                    // which also detaches this callback.
                                    if (self.mBinding.btWarning.visibility == View.VISIBLE) {
                                        if ((self.applicationContext as MainApplication).isInForeGround()) {
                                            if (drawable is AnimatedVectorDrawableCompat) {
                                                drawable.start()
                                            } else if (drawable is AnimatedVectorDrawable) {
                                                drawable.start()
                                            }
                                        } else {
                                            self.hideConnectionStateView()
                                        }
                                    }
                                }, 5000L)

                        }
                    }
                }

                if (mAnimationIconWarningCallback != null) {
                    // A fresh drawable is created each time the warning appears, and the shared
                    // callback is registered on it.
                    val animatableDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.warning_anim)
                    if (animatableDrawable != null) {
                        animatableDrawable.registerAnimationCallback(mAnimationIconWarningCallback!!)
                        mBinding.btWarning.setImageDrawable(animatableDrawable)

                        animatableDrawable.start()
                    }
                }

                mBinding.btWarning.visibility = View.VISIBLE
            }
        } else  {
            hideConnectionStateView()
            if (msgState.isNotEmpty()) {
                mBinding.tvConnectionState.text = msgState
                mBinding.tvConnectionState.visibility = View.VISIBLE
            }
        }

        // Shakes the contact field and logs whenever a code above 100 has been stored.
        if (mConnectionStateCode > 100) {
            mBinding.flContact.shake()
            Logs.i(LOG_TAG, "updateConnectionState mConnectionStateCode = ${mConnectionStateCode}")
        }
    }

    private fun checkInternalCode() {
        val enteredText = mBinding.etContact.text.toString().trim()

        Commands.processInternalCode(enteredText, this, mDialogHelper)
    }

    private fun isWaitingPasswordServerResponse(): Boolean {
        return mTimeOfWaitingFromServerPasswordResponseSince != 0L
    }

    /**
     * The first call shows the waiting message and locks the editor. A second call within 5 s of
     * the last send only toasts and returns; after 5 s without a response the password is sent
     * again.
     */
    private fun loginUserByPassword(enteredPassword: String) {
        if (!isWaitingPasswordServerResponse()) {
            updateConnectionState(getString(R.string.warn_wait_server_response), isWait = true)
            mBinding.etPassword.isEnabled = false
        }

        val startWait = SystemClock.elapsedRealtime()
        // With no pending request the timestamp is 0, so timeDelta equals elapsedRealtime and
        // passes the 5 s check on any device that has been up longer than that.
        val timeDelta = startWait - mTimeOfWaitingFromServerPasswordResponseSince
        if (timeDelta < 5000L) {
            MainApplication.oneToast(getString(R.string.warn_wait_server_response))
            return
        }

        mTimeOfWaitingFromServerPasswordResponseSince = startWait

        // After a 1500 ms delay a fresh app id is generated and the stored one cleared, so the id
        // sent with the password is the one saved on success.
        runDelayed(1500L) {
            val newAppId = UUID.randomUUID().toBase64()
            Logs.i(LOG_TAG, "loginUserByPassword: newAppId: $newAppId")
            Net.clearAppId()

            when (mLoginType) {
                LoginType.Login -> Net.putControlLoginByPwd(enteredPassword, newAppId) { uid, jwt, jwtRequest, errMessage ->
                    processLoginResponse(this, newAppId, uid, jwt, jwtRequest, errMessage)
                }
                LoginType.AcceptInvitation -> Net.putControlInvitationPassword(enteredPassword) { uid, jwt, jwtRequest, errMessage ->
                    processLoginResponse(this, newAppId, uid, jwt, jwtRequest, errMessage)
                }

                else -> MainApplication.oneToast("Can't process login type: $mLoginType")
            }
        }

    }

    /**
     * Runs on both outcomes, so the editor is unlocked and the pending flag cleared first, which
     * lets the user retry at once. Success needs a non-zero uid and no error message.
     */
    internal fun processLoginResponse(activity: UserRegistrationActivity, newAppId: String, uid: Long, jwt: String?, jwtRequest: String?, errMessage: String?) {
        activity.mBinding.etPassword.isEnabled = true
        activity.mTimeOfWaitingFromServerPasswordResponseSince = 0

        if (uid != 0L && errMessage == null) {
            activity.mAccount.uid = uid
            activity.mAccount.jwt = jwt ?: ""
            activity.mAccount.jwtRequest = jwtRequest ?: ""
            activity.mAccount.appId = newAppId

            activity.selectAccount()
        } else if (errMessage != null) {
            activity.updateConnectionState(errMessage)
            activity.mBinding.etPassword.showKeyboard()

            if (Net.isAuthorised() == false) {
                val stringWrongRegCode = activity.getString(R.string.wrong_reg_code)

                activity.toast(stringWrongRegCode)

                activity.mBinding.tvWaitCodeInfo.text = stringWrongRegCode.warn

                activity.mBinding.clPassword.shake()

                activity.showCantGetPassword()
            } else {
                activity.toast(errMessage)
            }
        }
    }

    private fun runTimeoutForRepeatSend() {
        Log.d(LOG_TAG, "onChangeFormState - runTimeoutForRepeatSend() - start timer!!!")
        // Stops any countdown still running, so re-entering EnterPassword restarts from the full
        // time instead of running two timers.
        mTimeoutForRepeatSend.stop()
        mTimeOfStartOfTimeoutForRepeatSend = SystemClock.uptimeMillis()

        mWaitTimeOfEndOfTimeoutForRepeatSend = (if (waitingPasswordDeliveryType() == PasswordDeliveryType.SMS) 60 else 90) * 1000L

        // Ticks every 1000 ms. The 500 ms offset means a tick at 1003 ms of a 60000 ms wait passes
        // 59497 ms to mmSS.
        mTimeoutForRepeatSend.start(1000) {
            runOnUiThread {
                val curTime = SystemClock.uptimeMillis()
                val timeDelta = curTime - mTimeOfStartOfTimeoutForRepeatSend
                val passwordSendRepeatDisableTimeRemind = (mWaitTimeOfEndOfTimeoutForRepeatSend - timeDelta + 500).coerceAtLeast(0)

                mBinding.tvTimerValue.text = passwordSendRepeatDisableTimeRemind.mmSS

                // At expiry the form goes back to contact entry and any open dialog is dismissed;
                // in the last 15 s the can't-get-password button appears.
                if (timeDelta >= mWaitTimeOfEndOfTimeoutForRepeatSend) {
                    Log.d(LOG_TAG, "onChangeFormState - runTimeoutForRepeatSend() - stop timer")
                    mTimeoutForRepeatSend.stop()
                    mDialogHelper.dismiss()
                    signalFormState.send(FormState.EnterContact)
                    mModeWaitServerResponse = false
                } else if (mWaitTimeOfEndOfTimeoutForRepeatSend - timeDelta <= 15000L) {
                    if (mBinding.btCantGetPassword.visibility != View.VISIBLE) {
                        showCantGetPassword()
                    }
                }
            }
        }
    }

    /**
     * Shared by WaitContactCheck and EnterPassword. It replaces the editable contact with a
     * read-only copy and moves the current helper text into the waiting info line.
     */
    private fun showWaitCodeStage1() {
        mBinding.flContact.visibility = View.GONE
        mBinding.clRepeatInfo.visibility = View.VISIBLE

        mBinding.tvContact.text = mBinding.etContact.text.toString()

        mBinding.clDeliveryOptions.visibility = View.GONE
        mBinding.tvTimerValue.visibility = View.INVISIBLE
        mBinding.tvWaitCodeInfo.visibility = View.VISIBLE
        mBinding.tvWaitCodeInfo.text = mBinding.tilContact.helperText
        mBinding.btGetPassword.visibility = View.GONE
    }

    private fun onChangeFormState(state: FormState) {
        Log.d(LOG_TAG, "onChangeFormState: state = $state")

        val activity = this
        val binding = mBinding

        // Wrapped in runOnUiThread because state sends may come from network callbacks.
        runOnUiThread {
            when (state) {
                FormState.EnterContact -> { // It's setup contact form
                    run {
                        // Stops the resend countdown, since it sends EnterContact on expiry and
                        // must not fire after the user already went back.
                        activity.mTimeoutForRepeatSend.stop()

                        binding.flContact.visibility = View.VISIBLE
                        binding.clRepeatInfo.visibility = View.GONE
                        binding.tvWaitCodeInfo.visibility = View.GONE
                        binding.tvCodeComment.visibility = View.GONE
                        binding.btGetPassword.visibility = View.VISIBLE

                        activity.enableDisableBtGetPassword()
                        binding.llCodeAndName.visibility = View.GONE

                        activity.onChangeModeDeliveryOptions()

                        binding.etContact.post { binding.etContact.showKeyboard() }

                        binding.tvSwitchEmail.isEnabled = true
                        binding.tvSwitchPhone.isEnabled = true
                        binding.vSwitchEmailBkg.isEnabled = true
                        binding.vSwitchPhoneBkg.isEnabled = true
                    }
                }
                FormState.WaitContactCheck -> {  // Send contact to server
                    run {
                        activity.showWaitCodeStage1()

                        mBinding.tvRepeatAfterComment.text = ""

                        // OnChangeFormStateWaitServerResponse is scheduled 1000 ms later on a
                        // background thread.
                        runDelayedInBackground(1000L, OnChangeFormStateWaitServerResponse(activity))

                        binding.tvSwitchEmail.isEnabled = false
                        binding.tvSwitchPhone.isEnabled = false
                        binding.vSwitchEmailBkg.isEnabled = false
                        binding.vSwitchPhoneBkg.isEnabled = false
                    }
                }
                FormState.EnterPassword -> { // Wait for the password
                    // Only Login and AcceptInvitation are expected here; any other type still
                    // shows the password UI, after a warning toast.
                    when (mLoginType) {
                        LoginType.Login, LoginType.AcceptInvitation -> { }
                        else -> {
                            MainApplication.oneToast( "Not support invitations!".warn)
                        }
                    }

                    activity.showWaitCodeStage1()
                    binding.tvRepeatAfterComment.text = getString(R.string.repeat_send_after)
                    binding.tvTimerValue.visibility = View.VISIBLE

                    binding.llCodeAndName.visibility = View.VISIBLE
                    binding.etPassword.isEnabled = true

                    // Clearing the editor also blanks the four boxes through the password watcher,
                    // so a code from a previous round is not resubmitted.
                    val eEtPassword = binding.etPassword.text // Clear value of editor for next input code
                    eEtPassword.clear()
                    binding.etPassword.post { binding.etPassword.showKeyboard() }

                    run {
                        binding.tvCodeComment.visibility = View.VISIBLE
                        // The comment names the channel the code was sent through, using the same
                        // type the send used.
                        val resId = when (activity.waitingPasswordDeliveryType()) {
                            PasswordDeliveryType.Email -> R.string.reg_code_from_email_comment
                            PasswordDeliveryType.Call -> R.string.reg_code_from_phone_comment
                            PasswordDeliveryType.SMS -> R.string.reg_code_from_sms_comment
                        }
                        val text = getString(resId)
                        binding.tvCodeComment.setHtml(text.mtxToHtml)
                    }

                    activity.runTimeoutForRepeatSend()

                    // The scroll is delayed 300 ms so it runs after the password row has become
                    // visible.
                    binding.svContent.runDelayed(300L, OnChangeFormStateScrollToBottom(binding))

                    binding.tvSwitchEmail.isEnabled = false
                    binding.tvSwitchPhone.isEnabled = false
                }
            }
        }
    }

    internal fun showCantGetPassword() {
        mBinding.btCantGetPassword.visibility = View.VISIBLE

        // Scrolls after 300 ms so the newly shown button is brought into view.
        mBinding.svContent.runDelayed(300L, ShowCantGetPasswordScrollToBottom(mBinding))
    }

    internal fun exit() {
        Logs.i(LOG_TAG, "exit()")

        // Returns result code 3 with the launching intent to the caller before finishing.
        setResult(3, intent)
        finish()
    }

    internal fun showHelpLogin() {
        val uri = URL_HELP_LOGIN.toUrlUri()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

        // tryToStart reports whether the ACTION_VIEW intent could be launched; when no browser
        // handles it, a toast is shown.
        if (!intent.tryToStart(this)) MainApplication.oneToast(getString(R.string.msg_not_found_browser_activity), true)
    }
}
