package com.lanvino.common.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.text.HtmlCompat
import java.util.Locale

/**
 * Android helpers shared by screens and controllers.
 */
object AndroidUtils {
    private const val TAG = "AndroidUtils"

    /** [getDeviceType]: a phone (smallest width under 600dp). */
    const val DEVICE_TYPE_PHONE = 1
    /** [getDeviceType]: a tablet (smallest width of 600dp or more). */
    const val DEVICE_TYPE_TABLET = 2
    /** [getDeviceType]: a small screen (smallest width under 320dp), too small for pictures in lists. */
    const val DEVICE_TYPE_SMALL = 3

    private const val TABLET_MIN_WIDTH_DP = 600
    private const val SMALL_MAX_WIDTH_DP = 320

    object Screen {
        /** A tablet has a smallest screen width of at least 600dp, in any orientation. */
        @JvmStatic
        fun isTablet(context: Context): Boolean =
                context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

        @JvmStatic
        fun isPhone(context: Context): Boolean = !isTablet(context)

        /** The whole display in pixels, system bars included, in the current orientation. */
        @JvmStatic
        fun getScreenSize(context: Context): Point {
            val metrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            @Suppress("DEPRECATION")
            if (windowManager != null) windowManager.defaultDisplay.getRealMetrics(metrics)
            else metrics.setTo(context.resources.displayMetrics)
            return Point(metrics.widthPixels, metrics.heightPixels)
        }
    }

    @JvmStatic
    fun getDeviceType(context: Context): Int {
        val smallestWidth = context.resources.configuration.smallestScreenWidthDp
        return when {
            smallestWidth >= TABLET_MIN_WIDTH_DP -> DEVICE_TYPE_TABLET
            smallestWidth in 1 until SMALL_MAX_WIDTH_DP -> DEVICE_TYPE_SMALL
            else -> DEVICE_TYPE_PHONE
        }
    }

    @JvmStatic
    fun isLandscape(context: Context): Boolean =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    fun isPortrait(context: Context): Boolean =
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic
    fun convertDpsToPixels(context: Context, dps: Int): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps.toFloat(), context.resources.displayMetrics)

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = systemDimension(context, "status_bar_height")

    /** The height of the navigation bar, 0 on devices that have none on screen. */
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        val res = context.resources
        val showsNavBar = res.getIdentifier("config_showNavigationBar", "bool", "android")
        if (showsNavBar > 0 && !res.getBoolean(showsNavBar)) return 0
        return systemDimension(context, if (isLandscape(context)) "navigation_bar_height_landscape" else "navigation_bar_height")
    }

    private fun systemDimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun getCurrentLocale(context: Context): Locale =
            ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    @JvmStatic
    fun isThisMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** An activity is living until it starts finishing or is destroyed. */
    @JvmStatic
    fun isActivityLiving(activity: Activity?): Boolean =
            activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun isInMultiWindowMode(activity: Activity?): Boolean =
            activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    @JvmStatic
    fun isInPictureInPictureMode(activity: Activity?): Boolean =
            activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /** The drawable drawn into a new [width] x [height] bitmap (a bitmap drawable's own bitmap, scaled). */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable?, width: Int, height: Int): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return Bitmap.createScaledBitmap(drawable.bitmap, width, height, true)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (drawable != null) {
            val canvas = Canvas(bitmap)
            val oldBounds = drawable.copyBounds()
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            drawable.bounds = oldBounds
        }
        return bitmap
    }

    /** Whether some installed activity can take [intent]. */
    @JvmStatic
    fun canHandleIntent(intent: Intent, context: Context): Boolean =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    @JvmStatic
    fun copyTextToClipboard(context: Context, text: String?, label: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** Shows [html] (simple tags such as b, i, a, br) in [textView]. */
    @JvmStatic
    fun setHtml(textView: TextView, html: String?) {
        textView.text = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Tints one compound drawable of [textView]: [index] 0 start/left, 1 top, 2 end/right,
     * 3 bottom. Nothing happens when there is no drawable there.
     */
    @JvmStatic
    fun setTintOnTextViewImage(@Suppress("UNUSED_PARAMETER") context: Context, textView: TextView, index: Int, color: Int) {
        val drawables = textView.compoundDrawablesRelative
        val drawable = drawables.getOrNull(index) ?: return
        val tinted = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(tinted, color)
        drawables[index] = tinted
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3])
    }

    /**
     * The text of a raw resource as UTF-8. A resource that does not exist reads as "".
     */
    @JvmStatic
    fun readRawResource(context: Context, @RawRes id: Int): String =
            try {
                context.resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Resources.NotFoundException) {
                Log.w(TAG, "No raw resource $id")
                ""
            }

    /** Whether a raw resource is missing or holds nothing but white space. */
    @JvmStatic
    fun isRawResourceEmpty(context: Context, @RawRes id: Int): Boolean = readRawResource(context, id).isBlank()

    /**
     * A text stored in settings may name a string resource as "@string/name"; such a text is
     * replaced by the resource's text (with branding placeholders filled in). Other texts, and
     * names that do not exist, come back unchanged.
     */
    @JvmStatic
    fun replaceStringResource(context: Context, text: String): String {
        val match = STRING_REFERENCE.matchEntire(text.trim()) ?: return text
        val id = context.resources.getIdentifier(match.groupValues[1], "string", context.packageName)
        return if (id != 0) LocalString.getExtStr(context, id) else text
    }

    private val STRING_REFERENCE = Regex("@string/([A-Za-z0-9_.]+)")

    /**
     * Whether the app is exempt from battery optimisation (Doze), so it can keep its SIP
     * registration while the device sleeps. Always so before Android 6, which has no Doze.
     */
    @JvmStatic
    fun checkDozeModeWhitelist(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Starts a service the app keeps in the foreground: from Android 8 on through
     * startForegroundService (the service then must call startForeground), before that with
     * startService. A start the system refuses is logged under [tag]; the answer is whether the
     * service was started.
     */
    @JvmStatic
    fun startServiceCompat(context: Context, intent: Intent, tag: String): Boolean =
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
                true
            } catch (e: IllegalStateException) {
                Log.e(tag, "Service could not be started: ${intent.component}", e)
                false
            } catch (e: SecurityException) {
                Log.e(tag, "Service not allowed: ${intent.component}", e)
                false
            }
}
