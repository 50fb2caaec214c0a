package com.lanvino.voip.ui.main.settings.accountlist

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.voip.R
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The templates a new account can be made from: those the app and the brand offer
 * (AccountTemplatesProvider), then the service providers listed at ESetting.ItspTemplatesUrl, if
 * set. The provider list is fetched in the background when the screen subscribes; a failed fetch
 * is retried up to [MAX_RETRIES] times, then reported once (ITSP_LOADING_FAILED).
 *
 * The provider list is a JSON array of objects: "id", "name", "type" (an EAccountType name, SIP
 * when absent), "icon" (the address of its icon, optional) and "settings" (an object of
 * EAccountSetting names to values, optional).
 *
 * [items] is one list, changed in place, that the screen's adapter shows; LIST_RELOADED says it
 * changed.
 */
class AccountTemplateListPresenter : AbstractPresenter() {

    sealed class Events : IPresenterEventTypeEnum {
        /** [items] changed. */
        object LIST_RELOADED : Events()

        /** The service providers could not be loaded. */
        object ITSP_LOADING_FAILED : Events()
    }

    /** What picking a template gives: the template to make the account from, or why not. */
    sealed class VerifySelectionResult {
        class Verified(val template: AccountTemplate) : VerifySelectionResult()
        class Error(val text: String) : VerifySelectionResult()
    }

    /** A service provider's template and the address of its icon, if it has one. */
    class ItspTemplate(val template: AccountTemplate, val iconUri: String?)

    val items: MutableList<AccountTemplateListItemData> = ArrayList()

    private val settings: Settings
        get() = BriaGraph.settings

    private var mFilter = ""
    private var mRetryCount = 0
    @Volatile
    private var mItspTemplates: List<ItspTemplate> = emptyList()
    @Volatile
    private var mItspLoading = false
    private var mItspLoaded = false

    override fun onSubscribe() {
        super.onSubscribe()
        rebuild()
        if (!mItspLoaded) {
            loadItspTemplates()
        }
    }

    fun filterBy(searchString: String) {
        mFilter = searchString.trim()
        rebuild()
    }

    fun resetFilter() {
        filterBy("")
    }

    fun resetRetryCount() {
        mRetryCount = 0
    }

    /**
     * Checks a picked template: it must still be on offer, and its account type must be one this
     * build allows (XMPP needs the IM feature, SMS API accounts the SMS API feature). A service
     * provider's template is added to the templates on offer, so the account details find it.
     */
    fun verifySelection(item: AccountTemplateListItemData.Template): VerifySelectionResult {
        val local = settings.accountTemplatesProvider.accountTemplates.firstOrNull { it.id == item.id }
        val itsp = if (local == null) mItspTemplates.firstOrNull { it.template.id == item.id }?.template else null
        val template = local ?: itsp ?: return VerifySelectionResult.Error(getString(R.string.tAccTemplates_NotAvailable))
        if (!isAllowed(template.accountType)) {
            return VerifySelectionResult.Error(getString(R.string.tAccTemplates_TypeNotAvailable, template.accountType.name))
        }
        if (itsp != null) {
            settings.accountTemplatesProvider.addAccountTemplate(itsp)
        }
        return VerifySelectionResult.Verified(template)
    }

    private fun isAllowed(type: EAccountType): Boolean = when (type) {
        EAccountType.Sip -> true
        EAccountType.Xmpp -> settings.getBool(ESetting.FeatureImps)
        EAccountType.SmsApi -> settings.getBool(ESetting.FeatureSMSApi)
    }

    private fun matches(template: AccountTemplate): Boolean =
        mFilter.isEmpty() || template.name.toLowerCase(Locale.getDefault()).contains(mFilter.toLowerCase(Locale.getDefault()))

    private fun toItem(template: AccountTemplate, iconUri: String? = null) = AccountTemplateListItemData.Template(
        template.id, template.name, iconUri ?: genericIcon(template.accountType))

    private fun genericIcon(type: EAccountType) =
        if (type == EAccountType.Xmpp) "account_template_generic_xmpp" else "account_template_generic"

    /** Lists the templates on offer then the service providers, both narrowed by the filter. */
    private fun rebuild() {
        items.clear()
        val local = settings.accountTemplatesProvider.accountTemplates.filter { isAllowed(it.accountType) && matches(it) }
        items.add(AccountTemplateListItemData.Header(getString(R.string.tAccountTypes)))
        local.mapTo(items) { toItem(it) }
        val itspUrl = settings.getStr(ESetting.ItspTemplatesUrl)
        if (itspUrl.isNotEmpty()) {
            items.add(AccountTemplateListItemData.HeaderWithProgress(getString(R.string.tAccTemplates_Providers), mItspLoading))
            val providers = mItspTemplates.filter { matches(it.template) }
            if (providers.isEmpty() && !mItspLoading) {
                items.add(AccountTemplateListItemData.Info(getString(R.string.tAccTemplates_NoProviders)))
            }
            providers.mapTo(items) { toItem(it.template, it.iconUri) }
        }
        firePresenterEvent(Events.LIST_RELOADED)
    }

    private fun loadItspTemplates() {
        val url = settings.getStr(ESetting.ItspTemplatesUrl)
        if (url.isEmpty() || mItspLoading) return
        mItspLoading = true
        rebuild()
        ThreadExecutors.scheduleWork(Runnable {
            val result = try {
                fetch(url)
            } catch (e: IOException) {
                Log.w(TAG, "Service providers not loaded from $url", e)
                null
            } catch (e: JSONException) {
                Log.w(TAG, "Service provider list of $url unreadable", e)
                null
            }
            ThreadExecutors.scheduleForegroundWork(Runnable { onItspLoaded(result) })
        })
    }

    private fun onItspLoaded(templates: List<ItspTemplate>?) {
        mItspLoading = false
        if (templates != null) {
            mItspLoaded = true
            mItspTemplates = templates
            rebuild()
            return
        }
        rebuild()
        if (mRetryCount < MAX_RETRIES) {
            mRetryCount++
            loadItspTemplates()
        } else {
            firePresenterEvent(Events.ITSP_LOADING_FAILED)
        }
    }

    private fun fetch(url: String): List<ItspTemplate> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode)
            }
            return parse(HttpBasicUtility.readFromInputStream(connection.inputStream))
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "AccountTemplateListPresenter"
        private const val MAX_RETRIES = 2
        private const val TIMEOUT_MS = 15_000

        /** The templates of a service provider list; see the class comment for its form. */
        @JvmStatic
        fun parse(json: String): List<ItspTemplate> {
            val array = JSONArray(json)
            val templates = ArrayList<ItspTemplate>()
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                val template = AccountTemplate("itsp_" + entry.getString("id"))
                template.name = entry.optString("name", entry.getString("id"))
                val typeName = entry.optString("type", EAccountType.Sip.name)
                template.accountType = EAccountType.values().firstOrNull { it.name.equals(typeName, true) } ?: EAccountType.Sip
                template.templateType = EAccTemplateType.Branded
                val values = entry.optJSONObject("settings")
                values?.keys()?.forEach { name ->
                    val setting = EAccountSetting.values().firstOrNull { it.name == name }
                    if (setting == null) Log.w(TAG, "Unknown account setting $name") else template[setting] = values.getString(name)
                }
                templates.add(ItspTemplate(template, entry.optString("icon", "").takeIf { it.isNotEmpty() }))
            }
            return templates
        }
    }
}
