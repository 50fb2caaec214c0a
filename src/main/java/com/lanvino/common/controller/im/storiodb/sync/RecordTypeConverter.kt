/*
 * Lets Room store a RecordType as its enum name; reading back a name that matches no constant
 * throws IllegalArgumentException.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.TypeConverter

class RecordTypeConverter {
    @TypeConverter
    fun fromActionType(type: RecordType): String {
        return type.name
    }

    @TypeConverter
    fun toActionType(name: String): RecordType {
        return RecordType.valueOf(name)
    }
}
