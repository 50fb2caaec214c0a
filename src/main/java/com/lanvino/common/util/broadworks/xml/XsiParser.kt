/*
 * Turns Xsi response text into the service model objects. Each public parse method first calls
 * root, which builds a DOM document and checks the root element's name, then reads child elements
 * through the private children, child, text, bool and int helpers. Lists such as locations,
 * sim-ring locations, directory entries and call-log entries are taken from direct children only,
 * in document order. The two call-log parsers share readCallLogs, which fills the lists the
 * CallLogs objects already hold. No state is kept between calls.
 */
package com.lanvino.common.util.broadworks.xml

import com.lanvino.common.util.XmlUtils
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallLogsEntry
import com.lanvino.common.util.broadworks.`object`.DirectoryDetails
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.ErrorInfo
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.Locations
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.PersonalEntry
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimRingLocations
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads the BroadWorks Xsi-Actions documents (namespace http://schema.broadsoft.com/xsi) into the
 * objects of util.broadworks.object. Elements are matched by local name, so a document with or
 * without the namespace reads the same; a missing element leaves the default (empty text, false,
 * 0). A document whose root is not the expected element, or text that is not XML, throws.
 */
object XsiParser {

    /**
     * Only direct service children of the root count, and an entry missing name or uri still
     * yields a Service with "" for that field.
     */
    fun parseAvailableServices(xml: String): List<Service> =
        root(xml, "Services").children("service").map { Service(it.text("name"), it.text("uri")) }

    fun parseBroadWorksAnywhere(xml: String): BroadWorksAnywhere {
        val root = root(xml, "BroadWorksAnywhere")
        // A missing locations element and an empty one both give an empty Locations, and a
        // location without active reads as inactive.
        return BroadWorksAnywhere(
            root.bool("alertAllLocationsForClickToDialCalls"),
            root.bool("alertAllLocationsForGroupPagingCalls"),
            Locations(root.child("locations")?.children("location")?.map {
                Location(it.text("phoneNumber"), it.text("description"), it.bool("active"), it.text("locationUri"))
            } ?: emptyList())
        )
    }

    fun parseBroadWorksAnywhereLocation(xml: String): BroadWorksAnywhereLocation {
        val root = root(xml, "BroadWorksAnywhereLocation")
        return BroadWorksAnywhereLocation(
            root.text("phoneNumber"), root.text("description"), root.bool("active"),
            root.bool("broadworksCallControl"), root.bool("useDiversionInhibitor"),
            root.bool("answerConfirmationRequired")
        )
    }

    fun parseCallForwardingAlways(xml: String): CallForwardingAlways {
        val root = root(xml, "CallForwardingAlways")
        return CallForwardingAlways(root.bool("active"), root.text("forwardToPhoneNumber"), root.bool("ringSplash"))
    }

    fun parseCallForwardingBusy(xml: String): CallForwardingBusy {
        val root = root(xml, "CallForwardingBusy")
        return CallForwardingBusy(root.bool("active"), root.text("forwardToPhoneNumber"))
    }

    fun parseCallForwardingNoAnswer(xml: String): CallForwardingNoAnswer {
        val root = root(xml, "CallForwardingNoAnswer")
        // numberOfRings stays text and is not checked, so a value such as "abc" passes through
        // unchanged.
        return CallForwardingNoAnswer(root.bool("active"), root.text("forwardToPhoneNumber"), root.text("numberOfRings"))
    }

    fun parseDoNotDisturb(xml: String): DoNotDisturb {
        val root = root(xml, "DoNotDisturb")
        return DoNotDisturb(root.bool("active"), root.bool("ringSplash"))
    }

    fun parseRemoteOffice(xml: String): RemoteOffice {
        val root = root(xml, "RemoteOffice")
        return RemoteOffice(root.bool("active"), root.text("remoteOfficeNumber"))
    }

    fun parseSimultaneousRingPersonal(xml: String): SimultaneousRingPersonal {
        val root = root(xml, "SimultaneousRingPersonal")
        return SimultaneousRingPersonal(
            root.bool("active"),
            root.text("incomingCalls"),
            SimRingLocations(root.child("simRingLocations")?.children("simRingLocation")?.map {
                SimRingLocation(it.text("address"), it.bool("answerConfirmationRequired"))
            } ?: emptyList())
        )
    }

    fun parseBasicCallLogs(xml: String): CallLogs {
        val logs = CallLogs()
        // readCallLogs adds to the placed, received and missed lists of the new CallLogs, so those
        // lists must be the object's own mutable ones.
        readCallLogs(root(xml, "CallLogs"), logs.placed, logs.received, logs.missed)
        return logs
    }

    fun parseEnhancedCallLogs(xml: String): EnhancedCallLogs {
        val root = root(xml, "EnhancedCallLogs")
        // Each paging value falls back when its element is missing or not an integer, so a
        // startIndex of "abc" gives 1.
        val logs = EnhancedCallLogs(root.int("startIndex", 1), root.int("numberOfRecords", 0), root.int("totalAvailableRecords", 0))
        readCallLogs(root, logs.placed, logs.received, logs.missed)
        return logs
    }

    fun parseEnterprise(xml: String): Enterprise {
        val root = root(xml, "Enterprise")
        val page = Enterprise(root.int("startIndex", 1), root.int("numberOfRecords", 0), root.int("totalAvailableRecords", 0))
        root.child("enterpriseDirectory")?.children("directoryDetails")?.forEach {
            // Newer servers move mobile, e-mail and address fields under additionalDetails.
            val more = it.child("additionalDetails")
            // The entry's own element wins, and additionalDetails is read only when that text is
            // empty or missing. For example, an entry with an empty mobile and additionalDetails
            // holding mobile "123" gives "123".
            fun field(name: String) = it.text(name).ifEmpty { more?.text(name) ?: "" }
            // The twelve values are passed by position, so their order must match the
            // DirectoryDetails constructor.
            page.entries.add(DirectoryDetails(
                field("userId"), field("firstName"), field("lastName"), field("number"), field("extension"),
                field("impId"), field("bridgeId"), field("roomId"), field("emailAddress"), field("mobile"),
                field("zip"), field("location")))
        }
        return page
    }

    /**
     * Entries keep document order, and the list is made mutable to match Personal's field type.
     */
    fun parsePersonal(xml: String): Personal =
        Personal(root(xml, "Personal").children("entry").map { PersonalEntry(it.text("name"), it.text("number")) }.toMutableList())

    fun parseErrorInfo(xml: String): ErrorInfo {
        val root = root(xml, "ErrorInfo")
        return ErrorInfo(root.text("summary"), root.text("summaryEnglish"), root.text("errorCode"))
    }

    /**
     * Entries sit under placed, received and missed, either directly (basic logs) or inside a
     * callLogs element (enhanced logs of some server versions).
     */
    private fun readCallLogs(root: Element, placed: MutableList<CallLogsEntry>, received: MutableList<CallLogsEntry>,
                             missed: MutableList<CallLogsEntry>) {
        // When a callLogs element exists, only it is searched, and placed, received or missed
        // elements sitting directly under the root are then ignored.
        val holder = root.child("callLogs") ?: root
        // Each section name is paired with its target list. A missing section leaves its list as
        // it was.
        for ((name, list) in listOf("placed" to placed, "received" to received, "missed" to missed)) {
            holder.child(name)?.children("callLogsEntry")?.forEach {
                list.add(CallLogsEntry(it.text("countryCode"), it.text("phoneNumber"), it.text("name"), it.text("time"), it.text("callLogId")))
            }
        }
    }

    private fun root(xml: String, name: String): Element {
        // Trimming drops whitespace before the XML declaration, which XML parsers reject when it
        // comes first.
        val root = XmlUtils.createXmlDocument(xml.trim()).documentElement
        // localName is null for nodes built without namespace awareness, so nodeName is the
        // fallback.
        val local = root.localName ?: root.nodeName
        // Handing an ErrorInfo answer to parseRemoteOffice, for example, throws here instead of
        // returning an object filled with defaults.
        if (local != name) throw IllegalArgumentException("Expected <$name> but the document is <$local>")
        return root
    }

    /**
     * Walks sibling links of direct children only, so a same-named element deeper down, such as
     * active inside a location, is not taken for the parent's own.
     */
    private fun Element.children(name: String): List<Element> {
        val result = ArrayList<Element>()
        var node = firstChild
        while (node != null) {
            if (node.nodeType == Node.ELEMENT_NODE && (node.localName ?: node.nodeName) == name) result.add(node as Element)
            node = node.nextSibling
        }
        return result
    }

    /**
     * The first match wins, and later duplicates are ignored.
     */
    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    /**
     * textContent joins all descendant text before trimming, and a missing element gives "".
     */
    private fun Element.text(name: String): String = child(name)?.textContent?.trim() ?: ""

    /**
     * Only "true" in any letter case counts as true, so "1", "yes", empty text or a missing
     * element all give false.
     */
    private fun Element.bool(name: String): Boolean = text(name).equals("true", ignoreCase = true)

    /**
     * The text is already trimmed, so " 12 " gives 12, while "", "12a" or an out-of-range number
     * gives the default.
     */
    private fun Element.int(name: String, default: Int): Int = text(name).toIntOrNull() ?: default
}
