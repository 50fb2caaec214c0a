/*
 * Builds the XML bodies for changing Xsi services. Each serialize overload checks its argument
 * with require, then passes a lambda to document, which opens an XmlSerializer on a StringWriter,
 * sets NAMESPACE as the default namespace, writes the root element, runs the lambda and closes the
 * document. The element helpers write booleans as "true" or "false" and drop empty strings, so the
 * order of the element calls in each lambda is the order of the output.
 */
package com.lanvino.common.util.broadworks.xml

import android.util.Xml
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/**
 * Writes the service objects as the Xsi-Actions documents sent with PUT and POST, in the element
 * order of the Xsi schema. Only what the user can change is written (read-only parts such as
 * location URIs are left to the server); an empty optional value is left out. A null object
 * throws, so nothing empty is ever sent.
 */
object XsiSerializer {
    const val NAMESPACE = "http://schema.broadsoft.com/xsi"

    /**
     * The locations list is not written, and only the two alert flags are sent.
     */
    fun serialize(obj: BroadWorksAnywhere?): String = document("BroadWorksAnywhere") {
        // require runs inside the document lambda after the document has started, so a null
        // argument throws midway and the partly written text is never returned.
        val o = require(obj)
        element("alertAllLocationsForClickToDialCalls", o.isAlertAllLocationsForClickToDialCalls)
        element("alertAllLocationsForGroupPagingCalls", o.isAlertAllLocationsForGroupPagingCalls)
    }

    fun serialize(obj: BroadWorksAnywhereLocation?): String = document("BroadWorksAnywhereLocation") {
        val o = require(obj)
        element("phoneNumber", o.phoneNumber)
        element("description", o.description)
        element("active", o.isActive)
        element("broadworksCallControl", o.isBroadworksCallControl)
        element("useDiversionInhibitor", o.isUseDiversionInhibitor)
        element("answerConfirmationRequired", o.isAnswerConfirmationRequired)
    }

    fun serialize(obj: CallForwardingAlways?): String = document("CallForwardingAlways") {
        val o = require(obj)
        element("active", o.isActive)
        element("forwardToPhoneNumber", o.forwardToPhoneNumber)
        element("ringSplash", o.isRingSplash)
    }

    fun serialize(obj: CallForwardingBusy?): String = document("CallForwardingBusy") {
        val o = require(obj)
        element("active", o.isActive)
        element("forwardToPhoneNumber", o.forwardToPhoneNumber)
    }

    fun serialize(obj: CallForwardingNoAnswer?): String = document("CallForwardingNoAnswer") {
        val o = require(obj)
        element("active", o.isActive)
        element("forwardToPhoneNumber", o.forwardToPhoneNumber)
        // Trimming turns a value of only spaces into "", which the element helper then leaves out,
        // while " 3 " is sent as "3".
        element("numberOfRings", o.numberOfRings.trim())
    }

    fun serialize(obj: DoNotDisturb?): String = document("DoNotDisturb") {
        val o = require(obj)
        element("active", o.isActive)
        element("ringSplash", o.isRingSplash)
    }

    fun serialize(obj: RemoteOffice?): String = document("RemoteOffice") {
        val o = require(obj)
        element("active", o.isActive)
        element("remoteOfficeNumber", o.remoteOfficeNumber)
    }

    fun serialize(obj: SimultaneousRingPersonal?): String = document("SimultaneousRingPersonal") {
        val o = require(obj)
        element("active", o.isActive)
        element("incomingCalls", o.incomingCalls)
        // Locations with a blank address are dropped. When none remain, the whole simRingLocations
        // element is left out rather than written empty.
        val locations = o.simRingLocations.getSimRingLocation().filter { it.address.isNotBlank() }
        if (locations.isNotEmpty()) {
            startTag(NAMESPACE, "simRingLocations")
            for (location in locations) {
                startTag(NAMESPACE, "simRingLocation")
                element("address", location.address)
                element("answerConfirmationRequired", location.isAnswerConfirmationRequired)
                endTag(NAMESPACE, "simRingLocation")
            }
            endTag(NAMESPACE, "simRingLocations")
        }
    }

    private fun <T : Any> require(obj: T?): T = obj ?: throw IllegalArgumentException("Nothing to send")

    private fun document(root: String, body: XmlSerializer.() -> Unit): String {
        val writer = StringWriter()
        val serializer = Xml.newSerializer()
        serializer.setOutput(writer)
        serializer.startDocument("UTF-8", null)
        // The empty prefix makes NAMESPACE the default namespace, so elements are written without
        // a prefix under a single namespace declaration on the root.
        serializer.setPrefix("", NAMESPACE)
        serializer.startTag(NAMESPACE, root)
        serializer.body()
        serializer.endTag(NAMESPACE, root)
        serializer.endDocument()
        return writer.toString()
    }

    /**
     * Booleans are always written, since "true" and "false" are never empty.
     */
    private fun XmlSerializer.element(name: String, value: Boolean) = element(name, value.toString())

    private fun XmlSerializer.element(name: String, value: String) {
        // An empty string skips the element instead of writing an empty tag. A string of spaces is
        // not empty and is still written.
        if (value.isEmpty()) return
        startTag(NAMESPACE, name)
        text(value)
        endTag(NAMESPACE, name)
    }
}
