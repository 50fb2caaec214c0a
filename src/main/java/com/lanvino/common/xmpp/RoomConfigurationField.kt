package com.lanvino.common.xmpp

/**
 * The fields of a multi-user chat room's configuration form (XEP-0045 section 10.2) that the app
 * fills in, by the field name the server uses.
 */
enum class RoomConfigurationField(val fieldName: String) {
    ROOM_NAME("muc#roomconfig_roomname"),
    ROOM_DESC("muc#roomconfig_roomdesc"),
    PERSISTENT_ROOM("muc#roomconfig_persistentroom"),
    PUBLIC_ROOM("muc#roomconfig_publicroom"),
    MEMBERS_ONLY("muc#roomconfig_membersonly"),
    ALLOW_INVITES("muc#roomconfig_allowinvites"),
    CHANGE_SUBJECT("muc#roomconfig_changesubject"),
    WHOIS("muc#roomconfig_whois"),
    ANONIMITY("muc#roomconfig_anonymity"),
    MAX_HISTORY_FETCH("muc#maxhistoryfetch")
}
