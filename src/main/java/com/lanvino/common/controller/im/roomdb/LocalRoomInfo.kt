/*
 * Holds a server room's name, account, jid and details. jid.fullJid is its identity in lists, and
 * topic sits outside the constructor, so equals ignores it.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

data class LocalRoomInfo(
    val name: String,
    val accId: String,
    val jid: Jid,
    var description: String = "",
    var hasInfo: Boolean = false,
    var creationTime: Long

) : IdentifiableDataItem {
    var topic: String = ""

    override fun getUniqueIdentifier(): String {
        return jid.fullJid
    }
}
