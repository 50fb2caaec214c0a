package com.lanvino.common.controller.analytics.generic

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import java.util.Date
import javax.xml.parsers.SAXParserFactory

/**
 * Builds the analytics report from the report template (res/raw/analytics_template.xml) and the
 * data stored in [AnalyticsDatabaseHelper].
 *
 * The template is plain XML. An element whose text is a placeholder `{source:name}` gets the
 * value of that name in its place:
 * - `setting:` an application setting (ESetting), `misc:` a stored misc value,
 * - `app:` name, version, build; `device:` id (hashed), model, os; `report:` time (seconds since epoch),
 * - `account:` a field of the stored account row (accountId, failedRegistrations, outgoingIms,
 *   incomingIms) or `nickname`; `accountSetting:` a setting (EAccountSetting) of that account,
 * - `call:` a column of the stored call row.
 * Two attributes steer the output and are not written: `repeat="accounts"` writes the element
 * once per stored account of the user, `repeat="calls"` once per stored call (the calls of the
 * account when inside an account element), at most maxEntries calls in all; `optional="true"`
 * leaves the element out when it has neither text nor children once filled.
 */
class AnalyticsTemplateManager private constructor(
        private val settings: ISettingsReader<ESetting>,
        private val accounts: IAccounts,
        private val dbHelper: AnalyticsDatabaseHelper
) {
    private var template: AnalyticsTreeNode? = null

    /** The report for [username] as XML, or null when the template cannot be read. */
    @Synchronized
    fun parseTemplate(context: Context?, maxEntries: Int, username: String): String? {
        if (context == null) {
            Log.e(TAG, "parseTemplate - no context")
            return null
        }
        val root = template ?: readTemplate(context)?.also { template = it } ?: return null
        val report = Report(context, username, maxEntries)
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        report.write(root, Scope(null, null), out)
        return out.toString()
    }

    private fun readTemplate(context: Context): AnalyticsTreeNode? = try {
        context.resources.openRawResource(R.raw.analytics_template).use { stream ->
            val handler = AnalyticsXmlHandler()
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler)
            handler.reportTree
        }
    } catch (e: Exception) {
        Log.e(TAG, "readTemplate - cannot read the analytics template", e)
        null
    }

    /** The stored account and call an element is written for (null outside a repeat). */
    private class Scope(val account: AnalyticsDO?, val call: AnalyticsDO?)

    private inner class Report(val context: Context, val username: String, maxEntries: Int) {
        private var callsLeft = maxEntries
        private val now = Date()

        fun write(node: AnalyticsTreeNode, scope: Scope, out: StringBuilder) {
            when (node.attributes[ATTR_REPEAT]) {
                REPEAT_ACCOUNTS -> dbHelper.getAllAccountNicknamesForUser(username)
                        .mapNotNull { dbHelper.getAccountDO(it, username) }
                        .forEach { writeOne(node, Scope(it, null), out) }
                REPEAT_CALLS -> calls(scope.account).forEach { writeOne(node, Scope(scope.account, it), out) }
                else -> writeOne(node, scope, out)
            }
        }

        private fun calls(account: AnalyticsDO?): List<AnalyticsDO> {
            if (callsLeft <= 0) return emptyList()
            val accountId = account?.getValue("accountId")
            // The basic rows only say which calls there are; each call is then read whole.
            val calls = dbHelper.getCallsBasicForUser(username, null)
                    .filter { accountId == null || it.getValue("accountId") == accountId }
                    .take(callsLeft)
                    .mapNotNull { basic -> basic.getValue("id")?.let { dbHelper.getCallDO(it) } }
            callsLeft -= calls.size
            return calls
        }

        private fun writeOne(node: AnalyticsTreeNode, scope: Scope, out: StringBuilder) {
            val text = node.templateData?.let { fill(it, scope) }.orEmpty()
            val inner = StringBuilder()
            node.children.forEach { write(it, scope, inner) }
            if (node.attributes[ATTR_OPTIONAL] == "true" && text.isEmpty() && inner.isEmpty()) return

            out.append('<').append(node.name)
            node.attributes.filterKeys { it != ATTR_REPEAT && it != ATTR_OPTIONAL }.forEach { (name, value) ->
                out.append(' ').append(name).append("=\"").append(escape(fill(value, scope))).append('"')
            }
            out.append('>').append(escape(text)).append(inner).append("</").append(node.name).append('>')
        }

        private fun fill(template: String, scope: Scope): String =
                PLACEHOLDER.replace(template) { value(it.groupValues[1], it.groupValues[2], scope) }

        private fun value(source: String, name: String, scope: Scope): String = when (source) {
            "setting" -> ESetting.values().firstOrNull { it.name == name }?.let { settings.getStr(it) }
            "misc" -> dbHelper.getMiscDataValue(name)
            "app" -> when (name) {
                "name" -> Utils.Build.getApplicationName(context)
                "version" -> Utils.Build.getFullVersion(context)
                "build" -> Utils.Build.getVersionCode(context)
                else -> null
            }
            "device" -> when (name) {
                "id" -> Utils.System.getHashedDeviceId(context)
                "model" -> "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
                "os" -> "Android ${android.os.Build.VERSION.RELEASE}"
                else -> null
            }
            "report" -> if (name == "time") (now.time / 1000).toString() else null
            "account" -> if (name == "nickname") scope.account?.getValue("accountId")?.let { "acc_$it" }
                         else scope.account?.getValue(name)
            "accountSetting" -> {
                val account = scope.account?.getValue("accountId")?.let { accounts.getAccountByNickname("acc_$it") }
                val setting = EAccountSetting.values().firstOrNull { it.name == name }
                if (account != null && setting != null) account.getStr(setting) else null
            }
            "call" -> scope.call?.getValue(name)
            else -> null
        } ?: ""
    }

    companion object {
        private const val TAG = "AnalyticsTemplateManager"
        private const val ATTR_REPEAT = "repeat"
        private const val ATTR_OPTIONAL = "optional"
        private const val REPEAT_ACCOUNTS = "accounts"
        private const val REPEAT_CALLS = "calls"
        private val PLACEHOLDER = Regex("""\{(\w+):(\w+)\}""")

        private var instance: AnalyticsTemplateManager? = null

        /** The manager over [dbHelper]; a new one when the database helper was replaced. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?, settings: ISettingsReader<ESetting>, accounts: IAccounts,
                        dbHelper: AnalyticsDatabaseHelper): AnalyticsTemplateManager {
            val current = instance
            if (current != null && current.dbHelper === dbHelper && current.settings === settings && current.accounts === accounts) {
                return current
            }
            return AnalyticsTemplateManager(settings, accounts, dbHelper).also { instance = it }
        }

        private fun escape(text: CharSequence): String = buildString {
            text.forEach {
                when (it) {
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '&' -> append("&amp;")
                    '"' -> append("&quot;")
                    '\'' -> append("&apos;")
                    else -> append(it)
                }
            }
        }
    }
}
