package com.lanvino.common.util

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.StringRes

/**
 * Branding of texts: resource strings and setting values (URLs, user agent) may hold placeholders
 * "${name}" that stand for facts of this build and device, so one text serves every brand:
 *
 * | placeholder        | value                                   |
 * |--------------------|-----------------------------------------|
 * | ${app_name}        | the app's label                         |
 * | ${app_name_long}   | the long application name               |
 * | ${vendor}          | the long vendor name                    |
 * | ${brand}           | the brand of this build                 |
 * | ${version}         | the full version ("6.2.1 build 3201")   |
 * | ${version_code}    | the build number                        |
 * | ${package}         | the application id                      |
 * | ${os_version}      | the Android release, e.g. "14"          |
 * | ${device_model}    | the device model                        |
 * | ${language}        | the language of the current locale      |
 *
 * In a URL (text starting with http:// or https://) the values are URL-encoded. Names not in the
 * table (such as ${username}, which callers fill in themselves) are left as they are.
 */
object LocalString {
    private val PLACEHOLDER = Regex("\\$\\{([a-z_]+)\\}")

    /** [text] with its placeholders replaced; "" for null. */
    @JvmStatic
    fun getBrandedString(context: Context, text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val isUrl = text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)
        return PLACEHOLDER.replace(text) { match ->
            val value = valueOf(context, match.groupValues[1]) ?: return@replace match.value
            if (isUrl) Uri.encode(value) else value
        }
    }

    /** The string resource [id] with its placeholders replaced. */
    @JvmStatic
    fun getExtStr(context: Context, @StringRes id: Int): String = getBrandedString(context, context.getString(id))

    private fun valueOf(context: Context, name: String): String? = when (name) {
        "app_name" -> Utils.Build.getApplicationName(context)
        "app_name_long" -> Utils.Build.getLongApplicationName(context)
        "vendor" -> Utils.Build.getLongVendorName(context)
        "brand" -> Utils.Build.getBrandName(context)
        "version" -> Utils.Build.getFullVersion(context)
        "version_code" -> Utils.Build.getVersionCode(context)
        "package" -> context.packageName
        "os_version" -> Build.VERSION.RELEASE
        "device_model" -> Build.MODEL
        "language" -> AndroidUtils.getCurrentLocale(context).language
        else -> null
    }
}
