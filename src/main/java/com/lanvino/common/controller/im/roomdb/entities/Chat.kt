package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A one-to-one chat of the rooms database, table "chats" as ImProviderDb's MIGRATION_2_3 created
 * it (MIGRATION_5_6 drops it again; one-to-one chats live in the messages database since). Messages
 * point at it through their chat id.
 */
@Entity(tableName = "chats")
data class Chat(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L,

    /** A [ChatType.typeId]. */
    @ColumnInfo(name = "type")
    var type: Int = ChatType.INVALID.typeId,

    @ColumnInfo(name = "participants")
    var participants: String = "",

    @ColumnInfo(name = "accountID")
    var accountID: String = "",

    @ColumnInfo(name = "modTime")
    var modTime: Long = 0L,

    @ColumnInfo(name = "displayName")
    var displayName: String = "",

    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false
)
