/*
 * Collects the latest push-to-talk service state (settings, start and status events, endpoint
 * list, local endpoint, operation mode) and renders it as a multi-line text report for debugging.
 * Endpoint list events are merged under the instance lock, and then a GenericSignal is emitted so
 * that subscribers of getFlowableSignal know to call getDebugInfos again. getDebugInfos takes the
 * same lock, so a report never sees an endpoint update half applied. The other public fields are
 * plain vars that callers replace directly, without that lock.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.rx.GenericSignal
import com.counterpath.sdk.pb.PushToTalk
import com.counterpath.sdk.pb.PushToTalk.PushToTalkEvents
import com.counterpath.sdk.pb.nano.Pushtotalk
import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

class PttDebug {

    /**
     * Serialized so that onNext may be called from several threads. As a PublishProcessor it
     * replays nothing, so a subscriber only receives signals emitted after it subscribes.
     */
    private val publishProcessor: FlowableProcessor<GenericSignal> =
        PublishProcessor.create<GenericSignal>().toSerialized()
    /**
     * Default-constructed events let the report print default counters and status before any real
     * event arrives.
     */
    var serviceStartedEvent : PushToTalkEvents.PttServiceStartedEvent = PushToTalkEvents.PttServiceStartedEvent()
    var serviceStatusEvent : PushToTalkEvents.PttServiceStatusChangedEvent = PushToTalkEvents.PttServiceStatusChangedEvent()
    /**
     * Only grows here: each endpoint list event appends its entries, and nothing shown removes or
     * deduplicates them.
     */
    var endpoints : MutableList<Pushtotalk.PttIdentity> = mutableListOf()
    var localEndpoint : PushToTalk.PttIdentity? = null
    var pushToTalkServiceSettings : PushToTalk.PushToTalkServiceSettings = PushToTalk.PushToTalkServiceSettings()
    var operationMode : PttOperationMode = PttOperationMode.Lan

    /**
     * Unwraps the wrapper to its nano message so that local and remote identities share one
     * formatter.
     */
    private fun formatIdentity(localIdentity: PushToTalk.PttIdentity) : String {
        val nano = localIdentity.nano
        return formatIdentity(nano)
    }

    /**
     * Uses the same type codes as PttIdentity.Type.toSdkType (0 is SIP, 1 is XMPP); any other
     * code, such as 5, prints as "Unknown: 5".
     */
    private fun formatIdentity(nano: Pushtotalk.PttIdentity) : String {
        val formattedIdentityType = when(nano.identityType){
            0 -> "SIP"
            1 -> "XMPP"
            else -> "Unknown: " + nano.identityType
        }

        var str = "  " + formattedIdentityType + " " + nano.userName + "\n" +
                "    (" + nano.displayName + ")"
        // The address line is added only when an address is present, so identities without one
        // take two lines instead of three.
        if(nano.ipAddress.isNotEmpty()) {
            str = str + System.lineSeparator() + "    " + nano.ipAddress
        }
        return str
    }


    @Synchronized
    fun getDebugInfos() : String {

        // Each range becomes one indented "start - end" line; an empty list yields an empty
        // string.
        val unicastIpRangesString = pushToTalkServiceSettings.unicastIpRangesList
            .map { "    " + it.ipAddrStart + " - " + it.ipAddrEnd }
            .joinToString(System.lineSeparator())
        val localIdentitiesString = pushToTalkServiceSettings.nano.localIdentities
            .map { formatIdentity(it) }
            .joinToString(System.lineSeparator())
        // Remote endpoints are those whose address differs from the local endpoint's. With no
        // local endpoint, the left side is null, so every endpoint with a non-null address is
        // kept.
        val remoteIdentitiesString = this.endpoints
            .filter { localEndpoint?.ipAddress != it.ipAddress }
            .map { formatIdentity(it) }
            .joinToString(System.lineSeparator())
        // Prints "N/A" until an endpoint list event has supplied a local identity.
        val localEndpointString = localEndpoint?.let {
            formatIdentity(localEndpoint!!)
        } ?: "N/A"

        // The total count is the list size.
        val statsString = "\n" +
                "Operation mode:       " + operationMode + "\n                \n"+
                "Unicast port:         " + pushToTalkServiceSettings.unicastPort + "                \n" +
                "Keep alive:           " + pushToTalkServiceSettings.keepAliveEnabled + "                \n" +
                "Local identities:\n" + localIdentitiesString + "                \n" +
                "Unicast IP ranges:             \n" + unicastIpRangesString + "                \n\n" +
                "Auth service address: \n  " + pushToTalkServiceSettings.authServiceAddress + "\n" +
                "Auth service API key: \n  " + pushToTalkServiceSettings.authServiceApiKey + "\n" +
                "Conf service address: \n  " + pushToTalkServiceSettings.confServiceAddress + "\n" +
                "Username:             \n  " + pushToTalkServiceSettings.username + "\n                \n" +
                "Disc req sent:        " + serviceStartedEvent.discoveryRequestsSent + "\n" +
                "Disc resp rcvd:       " + serviceStartedEvent.discoveryResponsesReceived + "\n\n" +
                "Service status:       " + serviceStatusEvent.serviceStatus + "\n" +
                "     transport:       " + serviceStatusEvent.transport + "\n" +
                "        reason:       " + serviceStatusEvent.serviceReason + "\n" +
                "   description:       " + serviceStatusEvent.statusDescription + "\n\n"+
                "Local endpoint:\n" + localEndpointString +
                "\n\n" + "Total endpoint count: " + endpoints.size + "\n" +
                "Remote endpoints: \n" + remoteIdentitiesString + "\n" +
                "            "

        return statsString
    }

    /**
     * The list and local endpoint change under the lock, but the signal is emitted after the lock
     * is released, so subscriber work does not run while the lock is held. A null local identity
     * in the event keeps the previously stored one.
     */
    fun handlePttEndpointListEvent(evt: PushToTalkEvents.PttEndpointListEvent) {
        synchronized(this) {
            endpoints.addAll(evt.endpointsList)
            if(evt.localIdentity != null) {
                localEndpoint = evt.localIdentity
            }
        }
        publishProcessor.onNext(GenericSignal)
    }

    /**
     * Exposed as a Flowable so that callers can subscribe but cannot push signals.
     */
    fun getFlowableSignal(): Flowable<GenericSignal> {
        return publishProcessor
    }

}
