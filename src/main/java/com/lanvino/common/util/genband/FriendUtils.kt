package com.lanvino.common.util.genband

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Helpers for Genband friends (the personal and global address book entries of the SIP account).
 *
 * A friend key has the form of a buddy key (see [BuddyKeyUtils]): "SIP|user@domain|friend@domain",
 * the account type, the local account it is reached through and the friend's softphone address.
 * Friends made from SIP or XMPP buddies carry their buddy keys, so a conversation participant key
 * finds the friend it was opened for.
 */
object FriendUtils {
    private const val TAG = "FriendUtils"
    private const val PHOTO_TIMEOUT_MS = 15000
    private val IPV4_HOST = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * The key of [friend]: an XMPP friend is keyed through the XMPP account, every other one
     * (address book entries, SIP buddies) through the SIP account. "" for no friend.
     */
    @JvmStatic
    fun getFriendKey(friend: GenbandFriendDataObject?): String {
        if (friend == null) {
            return ""
        }
        val type = if (friend.type == GenbandFriendDataObject.ContactType.eXmpp) EAccountType.Xmpp else EAccountType.Sip
        val account = BriaGraph.accounts.getAccount(if (type == EAccountType.Xmpp) AccountsFilter.XMPP else AccountsFilter.SIP)
        val accountIm = if (account != null) {
            ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account))
        } else {
            BuddyKeyUtils.NO_ACCOUNT
        }
        return BuddyKeyUtils.getNewBuddyKey(type, accountIm, SipAddressUtils.unSipify(friend.softphone))
    }

    /** The [ChatType] id of a conversation with the friend of [friendKey]; INVALID's for an unknown type. */
    @JvmStatic
    fun getImTypeFromNewFriendKey(friendKey: String): Int =
        when (BuddyKeyUtils.getAccountTypeFromBuddyKey(friendKey)) {
            EAccountType.Sip -> ChatType.SIP
            EAccountType.Xmpp -> ChatType.XMPP
            EAccountType.SmsApi -> ChatType.SMS_API
            else -> ChatType.INVALID
        }.typeId

    /** The friend in the Genband friend list with [friendKey], or null (also when the feature is off). */
    @JvmStatic
    fun getFriendByKey(friendKey: String?): GenbandFriendDataObject? {
        if (friendKey.isNullOrEmpty()) {
            return null
        }
        return BriaGraph.genbandContactModule?.getFriendList()?.firstOrNull { it.uniqueIdentifier == friendKey }
    }

    /**
     * [address] ("user@host[:port]") with a numeric host (IPv4, or IPv6 in brackets) and its port
     * replaced by [account]'s domain (without port). An address with a named host, with no host,
     * or an account without domain gives the address unchanged.
     */
    @JvmStatic
    fun replaceIpWithDomain(address: String, account: Account): String {
        val at = address.lastIndexOf('@')
        if (at < 0) {
            return address
        }
        val host = SipAddressUtils.removePort(address.substring(at + 1))
        val isIp = IPV4_HOST.matches(host) || (host.startsWith("[") && host.endsWith("]"))
        val domain = ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain)).orEmpty().trim()
        if (!isIp || domain.isEmpty()) {
            return address
        }
        return address.substring(0, at + 1) + domain
    }

    /**
     * "user@domain" for a bare [userName], the domain being the SIP account's (the account of the
     * Genband friends). The user name alone when there is no SIP account or it has no domain.
     */
    @JvmStatic
    fun makeFullUserNameAndDomain(userName: String): String {
        val account = BriaGraph.accounts.getAccount(AccountsFilter.SIP) ?: return userName
        val domain = ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain)).orEmpty().trim()
        return SipAddressUtils.getAddress(userName, domain)
    }

    /**
     * Loads the picture at [url] over HTTP(S), following redirects. Null for an empty URL, an answer
     * other than 200, data that is not a picture or a connection failure.
     */
    @JvmStatic
    fun getBitmapFromURLv2(url: String?): Bitmap? {
        if (url.isNullOrBlank()) {
            return null
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url.trim()).openConnection() as HttpURLConnection
            connection.connectTimeout = PHOTO_TIMEOUT_MS
            connection.readTimeout = PHOTO_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.doInput = true
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "getBitmapFromURLv2: HTTP $code for $url")
                null
            } else {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: IOException) {
            Log.w(TAG, "getBitmapFromURLv2: cannot load $url", e)
            null
        } catch (e: ClassCastException) {
            Log.w(TAG, "getBitmapFromURLv2: not an HTTP URL: $url")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * CCCD (calls completed on the cellular device): [account]'s calling mode for the network in
     * use (the Wi-Fi mode on Wi-Fi, the mobile data mode otherwise) places calls over the mobile
     * network (circuit switch, single stage dialing or click to call) instead of VoIP. Then an
     * incoming call is not answered from the VoIP answer control. False for no account.
     */
    @JvmStatic
    fun isCCCDEnabledForAccount(account: Account?, context: Context): Boolean {
        if (account == null) {
            return false
        }
        val mode = account.getInt(if (isOnWifi(context)) EAccountSetting.GenbandAccWifiCallingMode
                                  else EAccountSetting.GenbandMobileDataCallingMode)
        return mode == PhoneController.CALL_MODE_CS || mode == PhoneController.CALL_MODE_SSD ||
                mode == PhoneController.CALL_MODE_CTC
    }

    private fun isOnWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
