/*
 * Mutable holder for the currency, amount and time text parsed from a balance reply.
 */
package com.lanvino.common.airtimesharing

data class AirTimeSharingData(
    var currency:String = "",
    var amount:String = "",
    var time:String = ""
) {
}
