/*
 * Fills an AirTimeSharingData from SAX events. Starting a currency, amount or minutes element
 * raises that element's flag. The next characters callback copies the text into the matching field
 * and lowers the flag, so each flag covers one callback. Text from a minutes element is stored in
 * the time field.
 */
package com.lanvino.common.airtimesharing

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class AirTimeSharingDataHandler(private val mAirTimeSharingData: AirTimeSharingData) : DefaultHandler() {
    private var currency: Boolean = false
    private var amount: Boolean = false
    private var time: Boolean = false

    /**
     * Names are compared without prefix or namespace URI, so any element with one of these local
     * names matches, wherever it sits in the document.
     */
    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        if (localName == "currency")
            currency = true
        if (localName == "amount")
            amount = true
        if (localName == "minutes")
            time = true

    }

    @Throws(SAXException::class)
    override fun characters(ch: CharArray, start: Int, length: Int) {
        super.characters(ch, start, length)
        if (currency) {
            mAirTimeSharingData.currency = String(ch, start, length)
            currency = false
        }
        if (amount) {
            mAirTimeSharingData.amount = String(ch, start, length)
            amount = false
        }
        if (time) {
            mAirTimeSharingData.time = String(ch, start, length)
            time = false
        }

    }

}
