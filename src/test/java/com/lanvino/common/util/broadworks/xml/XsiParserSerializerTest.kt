/*
 * Round-trips XSI service documents through XsiParser and XsiSerializer. Parsed objects are
 * edited, written back to XML, read again and compared with equals, so the model classes need
 * value equality. clone must give a copy whose location list changes without touching the
 * original. The parser is also checked on read-only documents and on an ErrorInfo answer given in
 * place of a service.
 */
package com.lanvino.common.util.broadworks.xml

import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XsiParserSerializerTest {

    /**
     * Two locations, the second requiring answer confirmation; location indexes used below count
     * from 0.
     */
    private val simRing = """<?xml version="1.0" encoding="UTF-8"?>
        <SimultaneousRingPersonal xmlns="http://schema.broadsoft.com/xsi">
          <active>true</active>
          <incomingCalls>Do not Ring if on a Call</incomingCalls>
          <simRingLocations>
            <simRingLocation><address>+15551230001</address><answerConfirmationRequired>false</answerConfirmationRequired></simRingLocation>
            <simRingLocation><address>jo@example.com</address><answerConfirmationRequired>true</answerConfirmationRequired></simRingLocation>
          </simRingLocations>
        </SimultaneousRingPersonal>"""

    @Test
    fun simultaneousRingSurvivesAnEditedRoundTrip() {
        val parsed = XsiParser.parseSimultaneousRingPersonal(simRing)
        assertTrue(parsed.isActive)
        assertEquals(2, parsed.simRingLocations.getSimRingLocationCount())
        assertTrue(parsed.simRingLocations.getSimRingLocation(1).isAnswerConfirmationRequired)

        val edited = parsed.clone()
        edited.isActive = false
        edited.simRingLocations.removeSimRingLocationAt(0)
        edited.simRingLocations.addSimRingLocation(SimRingLocation("+15559990000", true))
        // a location still being typed (no address) is not sent
        edited.simRingLocations.addSimRingLocation(SimRingLocation("", true))

        val xml = XsiSerializer.serialize(edited)
        // The XML itself is the assertion message, shown if the namespace is missing.
        assertTrue(xml, xml.contains("xmlns=\"http://schema.broadsoft.com/xsi\""))
        val reread = XsiParser.parseSimultaneousRingPersonal(xml)
        // The reread document lacks the empty-address location, so it is removed from the edited
        // copy before comparing. Equality then means the serializer left out exactly that
        // location.
        edited.simRingLocations.removeSimRingLocationAt(2)
        assertEquals(edited, reread)
        // the clone was edited, not the parsed original
        assertEquals(2, parsed.simRingLocations.getSimRingLocationCount())
        assertTrue(parsed.isActive)
    }

    @Test
    fun callForwardingNoAnswerRoundTripLeavesAnEmptyRingCountOut() {
        val parsed = XsiParser.parseCallForwardingNoAnswer(
            "<CallForwardingNoAnswer xmlns=\"http://schema.broadsoft.com/xsi\"><active>false</active>" +
                    "<forwardToPhoneNumber>5551234</forwardToPhoneNumber><numberOfRings>3</numberOfRings></CallForwardingNoAnswer>")
        // numberOfRings is held as the string read, not as a number.
        assertEquals("3", parsed.numberOfRings)
        parsed.isActive = true
        // Changing active and round-tripping must give an object equal to the edited one.
        assertEquals(parsed, XsiParser.parseCallForwardingNoAnswer(XsiSerializer.serialize(parsed)))

        // An empty ring count is left out of the XML rather than written as an empty element.
        parsed.numberOfRings = ""
        assertFalse(XsiSerializer.serialize(parsed).contains("numberOfRings"))
    }

    @Test
    fun anywhereLocationsAndEnterprisePagingAreRead() {
        val anywhere = XsiParser.parseBroadWorksAnywhere("""
            <BroadWorksAnywhere xmlns="http://schema.broadsoft.com/xsi">
              <alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>
              <alertAllLocationsForGroupPagingCalls>false</alertAllLocationsForGroupPagingCalls>
              <locations>
                <location><phoneNumber>5550001</phoneNumber><description>Car</description><active>true</active>
                  <locationUri>/v2.0/user/jo/services/BroadWorksAnywhere/Location/5550001</locationUri></location>
              </locations>
            </BroadWorksAnywhere>""")
        assertTrue(anywhere.isAlertAllLocationsForClickToDialCalls)
        assertEquals("Car", anywhere.locations.getLocation(0).description)
        // iterateLocation gives an iterator; asSequence collects the phone numbers in document
        // order.
        assertEquals(listOf("5550001"), anywhere.locations.iterateLocation().asSequence().map { it.phoneNumber }.toList())

        val page = XsiParser.parseEnterprise("""
            <Enterprise xmlns="http://schema.broadsoft.com/xsi">
              <startIndex>101</startIndex><numberOfRecords>1</numberOfRecords><totalAvailableRecords>101</totalAvailableRecords>
              <enterpriseDirectory><directoryDetails>
                <userId>ann@example.com</userId><firstName>Ann</firstName><lastName>Lee</lastName>
                <number>5552000</number><extension>2000</extension>
                <additionalDetails><mobile>5553000</mobile><emailAddress>ann@example.com</emailAddress></additionalDetails>
              </directoryDetails></enterpriseDirectory>
            </Enterprise>""")
        // startIndex + numberOfRecords - 1 is the last record's index on this page: 101 + 1 - 1 =
        // 101, which equals totalAvailableRecords.
        assertEquals(101, page.startIndex + page.numberOfRecords - 1)
        // mobile comes from additionalDetails and extension from directoryDetails itself; single()
        // also requires exactly one entry.
        assertEquals("5553000", page.entries.single().mobile)
        assertEquals("2000", page.entries.single().extension)
    }

    /**
     * An ErrorInfo body read as Do Not Disturb must throw IllegalArgumentException rather than
     * return an object.
     */
    @Test(expected = IllegalArgumentException::class)
    fun anErrorAnswerIsNotTakenForTheServiceAsked() {
        val error = "<ErrorInfo xmlns=\"http://schema.broadsoft.com/xsi\"><summary>Forbidden</summary>" +
                "<summaryEnglish>Forbidden</summaryEnglish><errorCode>110848</errorCode></ErrorInfo>"
        // The same body read as ErrorInfo gives its summary, before the parse below throws.
        assertEquals("Forbidden", XsiParser.parseErrorInfo(error).summary)
        XsiParser.parseDoNotDisturb(error)
    }
}
