package com.lanvino.common.controller.im.chatroom.joinedroom

import android.util.Xml
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.io.StringWriter

/**
 * Reads and writes the joined-room list of an account as kept in its private storage:
 *
 *     <joinedrooms xmlns="lanvino:joinedrooms">
 *       <room jid="team@conference.example.com" creator="ann@example.com" joined="1700000000"
 *             lastviewed="1700000100" lastviewedid="m17" name="Team" notification="mentions"
 *             groupchat="false"/>
 *     </joinedrooms>
 *
 * Reading is lenient: unknown elements and attributes are skipped, a missing attribute takes the
 * JoinedRoomData default, and a room without a valid jid is dropped.
 */
object PrivateStorageJoinedRoomsParser {

    const val NAMESPACE = "lanvino:joinedrooms"
    private const val ROOT = "joinedrooms"
    private const val ROOM = "room"

    @JvmStatic
    fun notificationLevelToString(level: ChatRoomNotificationLevel): String = when (level) {
        ChatRoomNotificationLevel.ALL -> "all"
        ChatRoomNotificationLevel.MENTIONS -> "mentions"
        ChatRoomNotificationLevel.MUTE -> "mute"
    }

    /** The inverse of [notificationLevelToString], ignoring case; anything else (or nothing) is ALL. */
    @JvmStatic
    fun parseNotificationLevel(value: String?): ChatRoomNotificationLevel =
        ChatRoomNotificationLevel.values().firstOrNull { notificationLevelToString(it).equals(value?.trim(), ignoreCase = true) }
            ?: ChatRoomNotificationLevel.ALL

    /** The rooms of a stored document; an empty or broken document gives the rooms read before the fault. */
    @JvmStatic
    fun parse(xml: String?): List<JoinedRoomData> {
        val rooms = mutableListOf<JoinedRoomData>()
        if (xml.isNullOrBlank()) return rooms
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == ROOM) {
                    readRoom(parser)?.let { room ->
                        rooms.removeAll { it.isSameRoom(room) }
                        rooms.add(room)
                    }
                }
                event = parser.next()
            }
        } catch (e: Exception) {
            // A document cut short keeps the rooms already read.
        }
        return rooms
    }

    private fun readRoom(parser: XmlPullParser): JoinedRoomData? {
        fun attr(name: String): String = parser.getAttributeValue(null, name) ?: ""
        val jid = Jid.fromString(attr("jid"))
        if (jid == InvalidJid) return null
        return JoinedRoomData(
            roomJid = jid,
            roomCreator = attr("creator"),
            joinTime = attr("joined").toLongOrNull() ?: 0L,
            lastViewed = attr("lastviewed").toLongOrNull() ?: 0L,
            roomName = attr("name"),
            notification = attr("notification"),
            isGroupChat = attr("groupchat").equals("true", ignoreCase = true),
            lastViewedMsgId = attr("lastviewedid")
        )
    }

    /** The document for [rooms], in their order. */
    @JvmStatic
    fun toXml(rooms: List<JoinedRoomData>): String {
        val writer = StringWriter()
        val serializer = Xml.newSerializer()
        serializer.setOutput(writer)
        serializer.startTag(null, ROOT)
        serializer.attribute(null, "xmlns", NAMESPACE)
        for (room in rooms) {
            serializer.startTag(null, ROOM)
            serializer.attribute(null, "jid", room.roomJid.userAtDomain)
            serializer.attribute(null, "creator", room.roomCreator)
            serializer.attribute(null, "joined", room.joinTime.toString())
            serializer.attribute(null, "lastviewed", room.lastViewed.toString())
            serializer.attribute(null, "lastviewedid", room.lastViewedMsgId)
            serializer.attribute(null, "name", room.roomName)
            serializer.attribute(null, "notification", room.notification)
            serializer.attribute(null, "groupchat", room.isGroupChat.toString())
            serializer.endTag(null, ROOM)
        }
        serializer.endTag(null, ROOT)
        serializer.endDocument()
        return writer.toString()
    }
}
