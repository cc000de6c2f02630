package com.renvabex.tochki.util

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.huawei.hms.api.HuaweiApiAvailability
import com.renvabex.tochki.R
import com.renvabex.tochki.util.log.Logs
import java.util.concurrent.Executor

/**
 * Fades out, swaps the text, then fades in. This takes about 2 × duration in total, and completion
 * runs after the fade-in.
 */
internal fun TextView.setTextAnimation(text: CharSequence, duration: Long = 200, completion: (() -> Unit)?) {
    fadOutAnimation(duration = duration) {
        setText(text)
        fadInAnimation(duration = duration) {
            completion?.invoke()
        }
    }
}

internal fun View.fadOutAnimation(
    duration: Long = 300,
    visibility: Int = View.INVISIBLE,
    function: (() -> Unit)? = null
) {
    animate()
        .alpha(0F)
        .setDuration(duration)
        .withEndAction {
            // Visibility changes only when the fade ends. The default INVISIBLE keeps the layout
            // space.
            this.visibility = visibility
            function?.invoke()
        }
}

internal fun View.fadInAnimation(duration: Long = 300, function: (() -> Unit)? = null) {
    // Starts from alpha 0, so the fade runs even if the view was already visible.
    this.alpha = 0F
    this.visibility = View.VISIBLE

    animate()
        .alpha(1F)
        .setDuration(duration)
        .withEndAction {
            function?.invoke()
        }
}

internal fun View.showOrHide(show: Boolean, animated: Boolean, duration: Long = 300) {
    val needVisibility = if (show) View.VISIBLE else View.INVISIBLE

    // GONE differs from INVISIBLE, so hiding a GONE view still runs the fade path, which first
    // makes it VISIBLE.
    if (visibility != needVisibility) {
        if (!animated) {
            visibility = needVisibility
        } else {
            if (needVisibility == View.VISIBLE) {
                visibility = View.VISIBLE
                alpha = 0F
                // Shown views fade to 0.8 alpha, not fully opaque.
                animate().alpha(0.8F).setDuration(duration)
            } else {
                visibility = View.VISIBLE
                animate().alpha(0F).setDuration(duration).withEndAction {
                    // Visibility becomes INVISIBLE only once the fade ends, so the view stays laid
                    // out and visible while fading.
                    visibility = View.INVISIBLE
                }
            }
        }
    }
    // A shown view that is not being animated is kept at 0.8 alpha, the same target the animated
    // show uses, even when its visibility did not change.
    if (!animated && visibility == View.VISIBLE) {
        if (alpha != 0.8F) alpha = 0.8F
    }
}

internal val Context.pillRadius: Float
    get() {
        // API 27 and older use a separate dimen. Newer versions take 1 px off the general radius.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            resources.getDimension(R.dimen.android_8_or_less_pill_radius)
        } else {
            resources.getDimension(R.dimen.general_pill_radius) - 1F
        }
    }

/**
 * Returns true if Google Mobile Services are available.
 */
internal val Context.isGoogleServicesAvailable: Boolean
    get() {
        // Any status other than SUCCESS counts as unavailable, including update required or
        // disabled.
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        Logs.i("ExtService", "isGoogleServicesAvailable() = $result")
        return result
    }

internal val Context.isHmsAvailable: Boolean
    get() {
        val result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS
        Logs.i("ExtService", "isHmsAvailable() = $result")
        return result
    }

internal fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // MAX_VALUE puts no cap on the list. A match is a fully qualified class name match.
    val runningServices = manager.getRunningServices(Integer.MAX_VALUE)

    if (runningServices.isNotEmpty()) {

        for (service in runningServices) {
            if (service.service.className == serviceClass.name) {
                return true
            }
        }
    }
    return false
}

internal fun Context.runOnUiThread(f: Context.() -> Unit) {
    // Runs f inline on the main thread. From other threads f is posted and runs after this call
    // returns.
    if (ContextHelper.mainThread === Thread.currentThread()) {
        this.f()
    } else ContextHelper.handler.post {
        this.f()
    }
}

internal val Context.isRunOnUiThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

internal fun Context.toast(message: CharSequence): Toast? {
    // Toasts are shown only from the main thread. Elsewhere this logs and returns null, so callers
    // must handle null.
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            show()
        }
    } else {
        Log.e("Context.toast", "Can't show toast: $message")
        null
    }
}

internal fun Context.toast(message: CharSequence, gravity: Int, xOffset: Int = 0, yOffset: Int = 0): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            // With zero gravity and zero offsets the default toast position is kept.
            if (gravity != 0 || xOffset != 0 || yOffset != 0) {
                setGravity(gravity, xOffset, yOffset)
            }
            show()
        }
    } else {
        Log.e("Context.toast", "Can't show toast: $message")
        null
    }
}

internal fun Context.longToast(message: CharSequence): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            show()
        }
    } else {
        Log.e("Context.longToast", "Can't show toast: $message")
        null
    }
}

internal fun Context.longToast(message: CharSequence, gravity: Int, xOffset: Int = 0, yOffset: Int = 0): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            if (gravity != 0 || xOffset != 0 || yOffset != 0) {
                setGravity(gravity, xOffset, yOffset)
            }
            show()
        }
    } else {
        Log.e("Context.longToast", "Can't show toast: $message")
        null
    }
}

internal fun Context.colorFromRes(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

internal fun Context.drawableFromRes(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)?.copy()
}

internal fun Context.colorFromAttr(@AttrRes attrColor: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    // The caller's TypedValue is overwritten. If the attribute does not resolve, whatever data it
    // already held is returned.
    return typedValue.data
}

/**
 * Returns the padding to be used, based on the `android.R.attr#dialogPreferredPadding`
 * value associated with the theme of this [Context].
 *
 * @return A value to be used for dialog padding, in pixels.
 */
internal fun Context.getDialogPreferredPaddingFromAttribute(): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        // Fall back to a fixed 24 dp padding before Lollipop MR1.
        return with(Draw) { 24F.dpToPx }
    }
    val outValue = TypedValue()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        theme.resolveAttribute(android.R.attr.dialogPreferredPadding, outValue, true)
    }
    val attribute = intArrayOf(android.R.attr.dialogPreferredPadding)
    // The resolved attribute data is used as the style resource to read from. -1 is returned when
    // the attribute is missing there.
    val typedArray = obtainStyledAttributes(outValue.data, attribute)
    val preferredPadding = typedArray.getDimensionPixelSize(0, -1)
    typedArray.recycle()
    return preferredPadding
}

/**
 * @return Whether the current app is using a light theme.
 */
internal fun Context.isUsingLightTheme(): Boolean {
    // See how we're using the night mode configuration bit in current UI mode.
    val nightModeFlags = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
    return if (nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED ||
        nightModeFlags == Configuration.UI_MODE_NIGHT_NO
    ) {
        // We're in light mode or the mode is undefined.
        true
    } else if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES){
        // We're in dark mode
        false
    } else {
        // Unknown night-mode values are treated as light.
        true
    }
}

/**
 * @return The color to be used for the scroll bar.
 */
internal fun Context.scrollBarColor(): Int {
    val baseColor: Int
    val alpha: Int
    // Light theme gives 72 = 0x48, so 0x48000000. Dark theme gives 94 = 0x5E, so 0x5EFFFFFF.
    if (isUsingLightTheme()) {
        baseColor = Color.BLACK
        alpha = 72
    } else {
        baseColor = Color.WHITE
        alpha = 94
    }
    // Keep the RGB part of the base color and put the alpha into the top byte:
    return alpha shl 24 or (baseColor and 0x00FFFFFF)
}

@Px
internal fun Context.scrollBarSize(): Int {
    // Before API 26 a fixed 4 dp value is used as an approximation:
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return with(Draw) { 4F.dpToPx }
    }
    val typedValue = TypedValue()
    if (theme.resolveAttribute(android.R.attr.scrollbarSize, typedValue, true)) {
        // Converts the complex dimension to pixels using the current display metrics.
        return TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
    }
    // 0 by default if android.R.attr#scrollbarSize is not defined:
    return 0
}

internal fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    } else {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Only these four transports count. Any other network gives false, and internet
        // reachability is not checked.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    }
}

internal fun Context.extMainExecutor(): Executor {
    // Below API 28 an executor is built on the main looper.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mainExecutor else HandlerExecutor(mainLooper)
}

internal fun Context.getFromClipBoard(): String?  {
    // Reads only the first clip item. Returns null when there is no clip or the item has no text.
    return (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.getItemAt(0)?.text?.toString()
}

internal fun Context.isNotAvailable(): Boolean {
    return if (this is Activity) {
        // Non-Activity contexts are always reported as available.
        isFinishing || isDestroyed
    } else false
}

fun ComponentActivity.launcherForResult(handler: (result: ActivityResult) -> Unit): ActivityResultLauncher<Intent> = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()) { result ->
    handler.invoke(result)
}

internal fun Context.extGetActivity(): Activity? {
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext
        }
        // Unwraps wrappers until an Activity is found. Returns null once the chain ends in a
        // non-wrapper context.
        currentContext = currentContext.baseContext
    }

    return null
}

internal fun Context.navigationBarHeight(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
        val insets = windowMetrics.windowInsets.getInsets(WindowInsets.Type.navigationBars())
        insets.bottom - insets.top
    } else {
        // Before API 30 the platform dimen is looked up by name. If it is absent the result is 0.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }
}

internal fun Context.hasPermission(permission: String): Boolean {
    // On API 30 and above this permission is reported as granted without any check.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission == Manifest.permission.WRITE_EXTERNAL_STORAGE){
        // WRITE_EXTERNAL_STORAGE is treated as granted on Android 11 or newer.
        true
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    } else {
        PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }
}

internal fun Context.hasPermissions(list: List<String>?): Boolean {
    // A null or empty list counts as all permissions granted.
    if (list != null && !list.isEmpty()) {
        for (permission in list) {
            if (!hasPermission(permission)) {
                return false
            }
        }
    }
    return true
}
