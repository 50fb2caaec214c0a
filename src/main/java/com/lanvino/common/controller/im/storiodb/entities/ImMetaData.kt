package com.lanvino.common.controller.im.storiodb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A marker row of table "im_meta" (ImDatabase MIGRATION_1_2): [name] is the entity it is about,
 * [value] what happened to it, e.g. "conversations" / "conversations converted". A second row with
 * the same name replaces the first.
 */
@Entity(tableName = "im_meta")
class ImMetaData(
    @ColumnInfo(name = "Name")
    var name: String,
    @ColumnInfo(name = "Value")
    var value: String
) {
    @PrimaryKey
    @ColumnInfo(name = "_id")
    var id: Long? = null
}
