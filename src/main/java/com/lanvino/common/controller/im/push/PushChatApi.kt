/*
 * Turns chat push notifications into stored instant messages. The constructor subscribes to the
 * push bundle stream on the IO scheduler and keeps the subscription in a CompositeDisposable that
 * destroy() disposes. Each matching event bundle goes to parseMessage, which checks the content
 * type and extracts the sender's name and address with the shared regex. It then picks the target
 * account by push UUID and rejects pushes from another serving cluster. Finally it finds or
 * creates the conversation and adds the message unless it repeats the last one added.
 */
package com.lanvino.common.controller.im.push

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.counterpath.sdk.pb.Account.SipHeader
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.UUID
import java.util.regex.Pattern

class PushChatApi(
    pushDispatcherObservable: Observable<Bundle>,
    private val accounts: IAccounts,
    private val imData: ImData,
    private val resolveIncomingMessageTypeForSipTransport: (Account, String, List<SipHeader>) -> ChatType
) {

    private val disposables = CompositeDisposable()

    init {
        Log.d(TAG, "PushChatApi created")

        pushDispatcherObservable
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<Bundle> {

                override fun onSubscribe(disposable: Disposable) {
                    Log.d(TAG, "Subscribed")
                    disposables += disposable
                }

                override fun onComplete() {}

                // Errors go to CrashInDebug; after onError the stream delivers nothing more, so
                // later pushes are not parsed.
                override fun onError(err: Throwable) {
                    CrashInDebug.with(TAG, err)
                }

                override fun onNext(bundle: Bundle) {
                    // Bundles without an "event" key are only logged; of those with one, just two
                    // event values lead to parsing and the rest are ignored after logging.
                    if (bundle.containsKey("event")) {
                        val event = bundle.getString("event")
                        Log.d(TAG, "Event: $event")

                        if ("tunnelMessage" == event || "" == event) {
                            parseMessage(bundle)
                        }
                    } else {
                        Log.d(TAG, "Not an event.")
                    }
                }
            })

    }

    @Suppress("DEPRECATION")
    @SuppressLint("HardwareIds")
    private fun getAccountUUID(account: Account): String {
        val pushAccountUUID = account.getStr(EAccountSetting.PushAccountUUID)
        if (TextUtils.isEmpty(pushAccountUUID)) {
            val deviceID = Utils.System.getDeviceId(BriaGraph.application!!)
            Log.d(TAG, account.identifier.toString() + " creating UUID, sn: " + deviceID)
            val userAtDomain = deviceID + account.getStr(EAccountSetting.UserName) + "@"  + account.getStr(EAccountSetting.Domain)
            return UUID.nameUUIDFromBytes(userAtDomain.toByteArray()).toString()
        }
        return pushAccountUUID
    }

    fun parseMessage(bundle: Bundle) {
        Log.d(TAG, bundle.keySet().joinToString("\n") { "key $it : value ${bundle[it]}" })

        val contentType = bundle.getString("contentType")
        // Only plain text and HTML pushes go on; any other or missing content type ends parsing
        // here.
        if ("text/plain" != contentType && "text/html" != contentType) {
            Log.e(TAG, "Invalid content-type: $contentType")
            return
        }

        val accountUUID = bundle.getString("accountUUID")
        var remoteAddress = bundle.getString("caller")
        val calleeAddress = bundle.getString("callee")
        // A missing caller or callee is reported and nothing is stored, since all further parsing
        // sits in the else branch.
        if (remoteAddress == null || calleeAddress == null) {
            CrashInDebug.with(TAG, "Caller or callee cannot be null")
        } else {
            // For "Alice <sip:alice@host>" the first regex match gives "Alice"; for a bare
            // "bob@host" the first match is the address itself, so that also becomes the display
            // name.
            val displayName = getDisplayNameFromMessage(remoteAddress)
            // From address could be Display Name <user@domain.com> convert that to just user@domain.com
            val uriAddress = SipAddressUtils.unSipify(getUriFromMessage(remoteAddress))
            // If no address can be extracted, the raw caller value stays as the remote address.
            if (uriAddress.isNotEmpty()) {
                remoteAddress = uriAddress
            }
            Log.d(TAG, "Remote Address: $remoteAddress")

            // Find which account our message was targeted to based on our AccountUUID push setting for this account.
            val bestMatchingAccount = accounts.getAccounts(AccountsFilter.SIP)
                .firstOrNull { account ->
                    (account.getBool(EAccountSetting.IsIMPresence) || account.getBool(EAccountSetting.IsSMS)) &&
                            accountUUID == getAccountUUID(account)
                }

            if (bestMatchingAccount == null) {
                Log.w(TAG, "Account not found with IM or SMS and push UUID of $accountUUID.")
                return
            }

            // Serving cluster URL from push will help us know if it came from
            // a server that isn't our serving server
            val servingClusterUrlFromPush = bundle.getString("servingClusterURL")
            val currentServingServerUrl = bestMatchingAccount.getStr(EAccountSetting.ServingClusterUrl)
            // If this is not from our Serving Server then do not parse it
            if (!TextUtils.isEmpty(servingClusterUrlFromPush) &&
                !TextUtils.isEmpty(currentServingServerUrl) && servingClusterUrlFromPush != currentServingServerUrl) {
                Log.d(TAG, "Push im from non-serving server url, current serving serverurl = $currentServingServerUrl, msg from $servingClusterUrlFromPush")
                return
            }

            val domainUsername = getUserAtDomain(bestMatchingAccount)
            // The buddy key combines account type, the account's user@domain and the remote
            // address; it drives the conversation lookup and fills a new conversation's
            // participants and remote key.
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(bestMatchingAccount.type, domainUsername, remoteAddress)
            Log.d(TAG, "buddykey = $buddyKey")

            val messageType = bundle.getString("messageType", "")
            // The resolver gets an empty header list, so the type rests on the account and the
            // bundle's messageType, which falls back to an empty string when missing.
            val type = resolveIncomingMessageTypeForSipTransport(bestMatchingAccount, messageType, emptyList())
            val message = ImHelper.processIncomingMessage(bundle.getString("contents"), contentType)
            Log.d(TAG, "Got im from $remoteAddress msg : $message")

            val sessionId = bundle.getString("sessionId", "")
            val now = Date()

            // Conversations are matched by buddy key and chat type, so one remote party can have
            // separate conversations per type.
            var conversation: ImConversationData? = imData.getConversationByRemoteKeyAndType(buddyKey, type.typeId)

            if (conversation == null) {
                conversation = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(domainUsername)
                    .setDisplayName(displayName)
                    .setModTime(Date().time)
                    .setType(type.typeId)
                    .setParticipants(buddyKey)
                    .setRemoteKey(buddyKey)
                    .createImConversationData()
                Log.d(TAG, "Adding conversation")
                // Stored with the blocking call so it exists before the message below reads
                // conversation.id.
                imData.addConversationBlocking(conversation)
            }

            // The push sessionId becomes the external id, and time and modTime both get the same
            // receive time.
            val newMsg = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation!!.id)
                .setRemoteAddress(remoteAddress!!)
                .setStatus(10)
                .setMessage(message)
                .setExternalId(sessionId)
                .setTime(now.time)
                .setModTime(now.time)
                .createInstantMessageData()

            // Only the most recently added message is compared, so a push repeating an older
            // message is still added.
            if (ImHelper.isDuplicate(newMsg, imData.lastAddedMessage)) {
                Log.d(TAG, "Skipping duplicate message ")
                return
            }
            imData.addMessage(newMsg)
        }
    }

    private fun getDisplayNameFromMessage(from: String): String {
        val pattern = Pattern.compile(addressPattern)
        val matcher = pattern.matcher(from)
        return if(matcher.find()) {
            matcher.group(1)
        } else {
            ""
        }
    }

    /**
     * Keeps the last regex match, so "Alice <sip:alice@host>" returns "sip:alice@host"; input with
     * no match returns an empty string.
     */
    fun getUriFromMessage(from: String): String {
        var normalizedFrom = ""
        val pattern = Pattern.compile(addressPattern)
        val matcher = pattern.matcher(from)
        while (matcher.find()) {
            normalizedFrom = matcher.group(1)
        }
        return normalizedFrom
    }

    /**
     * Disposes the push subscription; after this no further bundles reach parseMessage.
     */
    fun destroy() {
        disposables.dispose()
    }

    private companion object {
        const val TAG = "PushChatApi"
        // A run of text outside quotes and angle brackets: the first is the display name of
        // "Name <sip:user@domain>", the last the address.
        const val addressPattern = """\s*([^<>"]*[^<>"\s])"""
    }
}
