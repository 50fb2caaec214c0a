package com.lanvino.common.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.device.Device
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Properties
import java.util.TimeZone

/**
 * Facts about this build (Build), the device (System), text helpers (Text) and the brand the app
 * is built for (Brands). The brand and the long names come from resources, so a branded build
 * changes them by overriding R.string.brand_name, app_name_long and vendor_name_long.
 */
object Utils {
    private const val TAG = "Utils"

    object Build {
        /** The app's label as the launcher shows it. */
        @JvmStatic
        fun getApplicationName(context: Context): String =
                context.applicationInfo.loadLabel(context.packageManager).toString()

        @JvmStatic
        fun getLongApplicationName(context: Context): String = context.getString(R.string.app_name_long)

        @JvmStatic
        fun getLongVendorName(context: Context): String = context.getString(R.string.vendor_name_long)

        @JvmStatic
        fun getBrandName(context: Context): String = context.getString(R.string.brand_name)

        /** The version name with the build number, e.g. "6.2.1 build 3201". */
        @JvmStatic
        fun getFullVersion(context: Context): String {
            val info = packageInfo(context) ?: return ""
            return "${info.versionName.orEmpty()} build ${PackageInfoCompat.getLongVersionCode(info)}".trim()
        }

        /** The build number (versionCode) as text; "" when the package cannot be read. */
        @JvmStatic
        fun getVersionCode(context: Context): String =
                packageInfo(context)?.let { PackageInfoCompat.getLongVersionCode(it).toString() } ?: ""

        /**
         * When the installed code was built: the time the build wrote into build.properties, in the
         * locale's medium date and short time; "" when it is not there.
         */
        @JvmStatic
        fun getBuildDate(@Suppress("UNUSED_PARAMETER") context: Context): String {
            val stamp = Utils::class.java.getResourceAsStream("/build.properties")?.use { Properties().apply { load(it) }.getProperty("date") }
            val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(stamp ?: return "", ParsePosition(0)) ?: return ""
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(time)
        }

        /** The Android API level the app is built for (its targetSdkVersion). */
        @JvmStatic
        fun getBuildPlatform(context: Context): Int = context.applicationInfo.targetSdkVersion

        @JvmStatic
        fun isDebug(context: Context): Boolean =
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /** Whether the app runs as a 64-bit process, i.e. with its 64-bit native libraries. */
        @JvmStatic
        fun isSdk64bit(@Suppress("UNUSED_PARAMETER") context: Context): Boolean =
                if (android.os.Build.VERSION.SDK_INT >= 23) Process.is64Bit()
                else java.lang.System.getProperty("os.arch").orEmpty().contains("64")

        /**
         * Whether this build is wrapped by the Good Dynamics container, whose runtime is then part
         * of the app.
         */
        @JvmStatic
        fun isGoodDynamicsBuild(context: Context): Boolean = goodDynamicsPresent(context.classLoader)

        private var goodDynamics: Boolean? = null

        private fun goodDynamicsPresent(loader: ClassLoader): Boolean =
                goodDynamics ?: (try {
                    Class.forName("com.good.gd.GDAndroid", false, loader)
                    true
                } catch (e: ClassNotFoundException) {
                    false
                }).also { goodDynamics = it }

        @Suppress("DEPRECATION")
        private fun packageInfo(context: Context): PackageInfo? =
                try {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "Own package not found", e)
                    null
                }
    }

    object System {
        /** A Chromebook runs Android apps through ARC, which announces itself as a feature. */
        @JvmStatic
        fun isChromebook(context: Context): Boolean {
            val pm = context.packageManager
            return pm.hasSystemFeature("org.chromium.arc") ||
                    pm.hasSystemFeature("org.chromium.arc.device_management")
        }

        /** The device's ANDROID_ID (per app signing key and user); "" when there is none. */
        @SuppressLint("HardwareIds")
        @JvmStatic
        fun getDeviceId(context: Context): String =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

        /** The SHA-256 of the device id as lowercase hex, for servers that must not see the id. */
        @JvmStatic
        fun getHashedDeviceId(context: Context): String =
                MessageDigest.getInstance("SHA-256")
                        .digest(getDeviceId(context).toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun getCPUCount(): Int = Runtime.getRuntime().availableProcessors()

        /** Fewer than four cores counts as slow (video then starts at a lower quality). */
        @JvmStatic
        fun isSlowCPU(): Boolean = getCPUCount() < 4

        /** Whether the device can run 64-bit code. */
        @JvmStatic
        fun is64Bit(): Boolean = android.os.Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()

        /** Bytes in the data partition. */
        @JvmStatic
        fun getDataStorageTotal(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

        /** Bytes free for apps in the data partition. */
        @JvmStatic
        fun getDataStorageFree(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
    }

    object Text {
        /**
         * Each word in lower case with its first letter in upper case; words are split at
         * [delimiters] (at white space when none are given). "sAMSUNG gt-i9000" gives
         * "Samsung Gt-i9000".
         */
        @JvmStatic
        fun capitalizeFully(text: String?, vararg delimiters: Char): String {
            if (text.isNullOrEmpty()) return text.orEmpty()
            val isDelimiter: (Char) -> Boolean =
                    if (delimiters.isEmpty()) Char::isWhitespace else { c -> c in delimiters }
            val out = StringBuilder(text.length)
            var startOfWord = true
            for (c in text) {
                when {
                    isDelimiter(c) -> { out.append(c); startOfWord = true }
                    startOfWord -> { out.append(c.titlecaseChar()); startOfWord = false }
                    else -> out.append(c.lowercaseChar())
                }
            }
            return out.toString()
        }

        /** [length] random lowercase hex digits. */
        @JvmStatic
        fun makeRandomHex(length: Int): String {
            val digits = "0123456789abcdef"
            return buildString(length) { repeat(length) { append(digits[random.nextInt(16)]) } }
        }

        private val random = SecureRandom()

        /**
         * Words of a camel-case name separated by spaces: "FeatureVideoHD" gives
         * "Feature Video HD", "parseXMLFile2" gives "parse XML File 2".
         */
        @JvmStatic
        fun splitCamelCase(text: String?): String =
                text.orEmpty().replace(CAMEL_BOUNDARY, " ")

        private val CAMEL_BOUNDARY =
                Regex("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])")
    }

    object Brands {
        const val METASWITCH = "Metaswitch"
        const val LUCKY_MOBILE = "LuckyMobile"
        const val TEAMS = "Teams"

        /** Whether the app is built for brand [brand] (case does not count). */
        @JvmStatic
        fun isBrand(context: Context, brand: String): Boolean =
                Build.getBrandName(context).equals(brand, ignoreCase = true)

        @JvmStatic
        fun isLuckyMobileBrand(context: Context): Boolean = isBrand(context, LUCKY_MOBILE)

        @JvmStatic
        fun isBriaTeamsBrand(context: Context): Boolean = isBrand(context, TEAMS)
    }

    @JvmStatic
    fun isLuckyMobileBrand(): Boolean = application()?.let { Brands.isLuckyMobileBrand(it) } ?: false

    @JvmStatic
    fun isMetaswitchBrand(): Boolean = application()?.let { Brands.isBrand(it, Brands.METASWITCH) } ?: false

    /** An IPv4 (4 bytes) or IPv6 (16 bytes) address as text; "" for anything else. */
    @JvmStatic
    fun getIpAddressAsText(address: ByteArray?): String {
        if (address == null || (address.size != 4 && address.size != 16)) return ""
        return try {
            InetAddress.getByAddress(address).hostAddress.orEmpty().substringBefore('%')
        } catch (e: UnknownHostException) {
            ""
        }
    }

    /**
     * The web help page, or "" when web help is off (FeatureWebHelp) or no address is set. A
     * "%lang%" in the address becomes the language the app is shown in, so one setting serves
     * every translation.
     */
    @JvmStatic
    fun getHelpUrl(context: Context, settings: ISettingsReader<ESetting>): String {
        if (!settings.getBool(ESetting.FeatureWebHelp)) return ""
        val url = settings.getStr(ESetting.WebHelpUrl).trim()
        val configuration = context.resources.configuration
        val language = if (android.os.Build.VERSION.SDK_INT >= 24) configuration.locales[0].language
                else @Suppress("DEPRECATION") configuration.locale.language
        return url.replace("%lang%", language)
    }

    /** The device the app runs on, from android.os.Build. */
    @JvmStatic
    fun getDevice(@Suppress("UNUSED_PARAMETER") context: Context): Device = Device()

    /**
     * The running Application, for the few checks made where no Context is at hand. Android keeps
     * it in ActivityThread, which has no public accessor.
     */
    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun application(): Application? =
            try {
                Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
            } catch (e: Exception) {
                Log.w(TAG, "No current application", e)
                null
            }
}
