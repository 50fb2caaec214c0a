/*
 * Builds the ordered list of AboutText entries that the About screen shows, taking them from
 * settings, build information, GUI visibility config and string resources. onCreate reads the
 * three URL settings first and then fills the list, because the link entries depend on those
 * fields. Later reinitData clears and refills the same list. getData hands out that live list, so
 * callers see any refill without asking again. getUrl maps a tapped link entry back to its stored
 * URL by matching its displayed text against the label resources.
 */
package com.lanvino.voip.ui.main.settings.about

import android.net.Uri
import android.text.Html

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.datatypes.AboutText
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

import java.util.ArrayList

class AboutScreenPresenter : AbstractPresenter() {

    /**
     * A single list instance for the presenter's lifetime; it is only ever cleared and refilled,
     * never replaced, so references returned by getData stay valid.
     */
    private val mData: MutableList<AboutText> = ArrayList()

    /**
     * Raw URL setting values captured in onCreate; the link getters and getUrl read these fields
     * rather than the settings.
     */
    private var mAboutUrl0: String? = null
    private var mAboutUrl1: String? = null
    private var mAboutUrl2: String? = null
    /**
     * Scratch value rebuilt from scratch on every read of aboutVersion, which overwrites whatever
     * aboutBuiltOn appended earlier.
     */
    private var versionStr: String? = null

    private val settings: Settings
        get() = BriaGraph.settings

    override fun onCreate() {
        super.onCreate()
        mAboutUrl0 = settings.getStr(ESetting.AboutUrl0)
        mAboutUrl1 = settings.getStr(ESetting.AboutUrl1)
        mAboutUrl2 = settings.getStr(ESetting.AboutUrl2)

        initDataList()
    }

    val isUseRawLogoImages: Boolean
        get() = !settings.getBool(ESetting.UseRawLogoImages)

    val aboutTextColor: String
        get() = settings.getStr(ESetting.ColorAboutText)

    /**
     * Long application name plus the license type in parentheses, unless the hide-license-type
     * feature is on; the conditional is the whole right operand of the concatenation.
     */
    private val aboutAppName: AboutText
        get() = AboutText(Utils.Build.getLongApplicationName(context)
                + if (settings.getBool(ESetting.FeatureHideLicenseType))
            ""
        else
            " (" + LicenseUtil.getAppBaseLicenseType(context).licenseTypeString + ")")

    /**
     * Each read rebuilds the text, and initDataList reads it twice (check, then add), producing
     * equal strings both times.
     */
    private val aboutVersion: AboutText
        get() {
            versionStr = getString(R.string.tAboutVersion) + " " + Utils.Build.getFullVersion(context)
            if (!settings.getBool(ESetting.FeatureSimpleVersionInfo))
                versionStr += " " + getString(if (Utils.Build.isDebug(context)) R.string.tDebug else R.string.tRelease)

            return AboutText(versionStr)
        }

    /**
     * With simple version info off, the result is build date, SDK platform and an optional 64-bit
     * tag, e.g. date D, platform 30, both checks 64-bit gives "D (SDK 30, 64-bit)". The closing
     * parenthesis is added at the return. With simple version info on, the text is empty but the
     * entry is still added.
     */
    private val aboutBuiltOn: AboutText
        get() {
            var dateStr: String

            if (!settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
                versionStr += " " + getString(
                    if (Utils.Build.isDebug(context)) R.string.tDebug else R.string.tRelease
                )

                dateStr = Utils.Build.getBuildDate(context) + " (SDK " + Utils.Build.getBuildPlatform(context)

                dateStr +=
                    if (Utils.System.is64Bit() && Utils.Build.isSdk64bit(context)) {
                        ", 64-bit"
                    } else
                        ""
            } else {
                dateStr = ""
            }

            return AboutText(if (!dateStr.isEmpty()) "$dateStr)" else "")
        }

    /**
     * Returns null when the URL setting is null or blank, so initDataList skips the entry. A blank
     * label resource falls back to showing the URL itself. Html.fromHtml turns the anchor markup
     * into a Spanned whose visible text is the label.
     */
    private val aboutUrl0: AboutText?
        get() {
            val anchor: String = if (mAboutUrl0 != null && !(mAboutUrl0 ?: "").trim().isEmpty()) {
                var urlLabel = getString(R.string.tAboutUrl0Label)
                if ((urlLabel ?: "").trim().isEmpty())
                    urlLabel = mAboutUrl0!!
                String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl0, urlLabel)
            } else
                ""

            return if (anchor.trim().isEmpty())
                null
            else
                AboutText(Html.fromHtml(anchor))
        }

    private val aboutUrl1: AboutText?
        get() {
            val anchor: String = if (mAboutUrl1 != null && !(mAboutUrl1 ?: "").trim().isEmpty()) {
                var urlLabel = getString(R.string.tAboutUrl1Label)
                if ((urlLabel ?: "").trim().isEmpty())
                    urlLabel = mAboutUrl1!!
                String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl1, urlLabel)
            } else
                ""

            return if (anchor.trim().isEmpty())
                null
            else
                AboutText(Html.fromHtml(anchor))
        }

    private val aboutUrl2: AboutText?
        get() {
            val anchor: String = if (mAboutUrl2 != null && !(mAboutUrl2 ?: "").trim().isEmpty()) {
                var urlLabel = getString(R.string.tAboutUrl2Label)
                if ((urlLabel ?: "").trim().isEmpty())
                    urlLabel = mAboutUrl2!!
                String.format("<html><a href=\"%s\">%s</a></html>", mAboutUrl2, urlLabel)
            } else
                ""

            return if (anchor.trim().isEmpty())
                null
            else
                AboutText(Html.fromHtml(anchor))
        }

    /**
     * Later steps override earlier ones: the vendor notice is cleared when its GUI element is
     * Enabled, then replaced by branded content if that feature flag is set, then replaced again
     * by the licensors text if that element is Enabled. A blank result yields null and no entry.
     */
    private val aboutCopyright: AboutText?
        get() {
            val visibilityCounterPath = EGuiElement.AboutCounterPathCopyRights
            val visibilityLicensors = EGuiElement.AboutCopyRightsLicensors

            var copyRightStr = getString(R.string.tCopyright)+" " + Utils.Build.getLongVendorName(context) + "\n"
            copyRightStr += getString(R.string.tAllRights)

            if (shouldShow(visibilityCounterPath))
                copyRightStr = ""

            if (settings.getBool(ESetting.FeatureGenband))
                copyRightStr = LocalString.getBrandedString(context, getString(R.string.tGenbandAboutCopyrightContent))

            if (shouldShow(visibilityLicensors))
                copyRightStr = (LocalString.getBrandedString(
                    context,
                    getString(R.string.tBrandedAboutCopyrightContent)
                ) + "\n"
                        + getString(R.string.tAllRights))

            return if (copyRightStr.trim().isEmpty())
                null
            else
                AboutText(copyRightStr)
        }

    /**
     * A missing map entry is not Hidden, so the result is true; it is false only when the element
     * is Hidden and the setting is off.
     */
    private val aboutOpusWifiVisibility: Boolean
        get() {
            val clientConfig = ClientConfig.get()
            val elemVisibility = clientConfig.guiVisibilities[EGuiElement.OPUSFB_Wifi]
            return elemVisibility !== EGuiVisibility.Hidden || settings.getBool(ESetting.OPUSFBWifi)
        }

    private val aboutOpusVisibility: Boolean
        get() {
            val clientConfig = ClientConfig.get()
            val elemVisibility = clientConfig.guiVisibilities[EGuiElement.OPUSFB]
            return elemVisibility !== EGuiVisibility.Hidden || settings.getBool(ESetting.OPUSFBCell)
        }

    private val aboutVP8Visibility: Boolean
        get() {

            return settings.getBool(ESetting.VP8)
        }

    private val aboutOpusText: AboutText
        get() {
            var opusText = getString(R.string.tAbout_opusCodec) + "\n"
            opusText += getString(R.string.tAllRights)

            return AboutText(opusText)
        }

    private val aboutLibTscVisibility: Boolean
        get() {

            return settings.getBool(ESetting.FeatureTsmTunnel)
        }

    /**
     * When either element is Enabled, initDataList appends this notice as the last entry.
     */
    private val visibilityAboutCounterPathCopyRights: Boolean
        get() {
            val aboutCounterPath = EGuiElement.AboutCounterPathCopyRights
            val coBrandingLogo = EGuiElement.CoBrandingLogo
            return (shouldShow(aboutCounterPath) || shouldShow(coBrandingLogo))
        }

    private val aboutCounterPathCopyRights: AboutText
        get() {
            val aboutCounterPathCopyRightsText = getString(R.string.tAboutCounterPathCopyRights) + "\n" +
                    getString(R.string.tAllRights)
            return AboutText(aboutCounterPathCopyRightsText)
        }

    private fun initDataList() {
        mData.add(aboutAppName)
        mData.add(aboutBuiltOn)

        if (!aboutVersion.text.trim().isEmpty())
            mData.add(aboutVersion)

        aboutUrl0?.let {
            mData.add(it)
        }
        aboutUrl1?.let {
            mData.add(it)
        }
        aboutUrl2?.let {
            mData.add(it)
        }
        aboutCopyright?.let {
            mData.add(it)
        }
        if (aboutLibTscVisibility) {
            val libTscAboutText = getString(R.string.tAbout_libTsc) + "\n" + getString(R.string.tAllRights)
            mData.add(AboutText(libTscAboutText))
        }
        val libyuvAboutText = getString(R.string.tAbout_libyuv) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(libyuvAboutText))

        val libSrtpAboutText = getString(R.string.tAbout_libSrtp) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(libSrtpAboutText))

        mData.add(AboutText(getOpenSslContent()))

        mData.add(AboutText(getString(R.string.tAbout_gsmCodec)))

        val silkAboutText = getString(R.string.tAbout_silkCodec) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(silkAboutText))

        // The Opus notice is added once if either the cellular or the Wi-Fi check passes.
        if (aboutOpusVisibility || aboutOpusWifiVisibility)
            mData.add(aboutOpusText)

        if(aboutVP8Visibility) {
            var vp8AboutText = getString(R.string.tAbout_vp8content) + "\n"
            vp8AboutText += getString(R.string.tAllRights)
            mData.add(AboutText(vp8AboutText))
        }

        val webRtcAboutText = getString(R.string.tAbout_WebRtc) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(webRtcAboutText))

        val websocketAboutText = getString(R.string.tAbout_WebSocket) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(websocketAboutText))
        val t9AboutText = getString(R.string.tAbout_T9) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(t9AboutText))
        val multistateAboutText = getString(R.string.tAbout_MultiStateView) + "\n" + getString(R.string.tAllRights)
        mData.add(AboutText(multistateAboutText))

        mData.add(AboutText(getString(R.string.tAboutSimpleTooltip)))


        if (visibilityAboutCounterPathCopyRights)
            mData.add(aboutCounterPathCopyRights)
    }

    private fun getOpenSslContent(): String {
        // The resource holds the version followed by extra text; only the first word is shown
        val versionWithDate = getString(R.string.app_openssl_version)
        val versionOnly = versionWithDate.substringBefore(' ')

        // The regex dot matches any character, and the literal English phrase produced by
        // formatting is swapped for the localized all-rights string.
        return String.format(getString(R.string.tAbout_openSsl), versionOnly)
            .replace(Regex("All rights reserved."), getString(R.string.tAllRights))
    }

    /**
     * Only an explicit Enabled value counts; null and every other visibility value give false.
     */
    fun shouldShow(guiKey: EGuiElement): Boolean {
        val currentValue = ClientConfig.get().getGuiVisibility(guiKey)
        return (currentValue != null && currentValue == EGuiVisibility.Enabled)
    }

    /**
     * Returns the backing mutable list itself, not a copy.
     */
    fun getData(): List<AboutText> {
        return mData
    }

    /**
     * Compares the entry's visible text with each label resource in turn and parses the matching
     * stored URL; plain-text entries, which have no spanned, and non-matching text give null.
     */
    fun getUrl(currentItem: AboutText): Uri? {
        if ( currentItem.spanned != null) {
            if (currentItem.spanned.toString() == getString(R.string.tAboutUrl0Label))
                return Uri.parse(mAboutUrl0)
            if (currentItem.spanned.toString() == getString(R.string.tAboutUrl1Label)) {
                return Uri.parse(mAboutUrl1)
            }
            if (currentItem.spanned.toString() == getString(R.string.tAboutUrl2Label)) {
                return Uri.parse(mAboutUrl2)
            }
        }
        return null
    }

    fun getSocialMediaVisibility(): Boolean {
        return settings.getBool(ESetting.FeatureSocialMediaShare)
    }

    /**
     * Clearing first keeps entries from being duplicated; settings-based entries are recomputed,
     * but the URL fields keep the values read in onCreate.
     */
    fun reinitData() {
        mData.clear()
        initDataList()
    }
}
