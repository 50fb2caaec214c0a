/*
 * Lets Room store a RequestType as its enum name; reading back a name that matches no constant
 * throws IllegalArgumentException.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.TypeConverter

class RequestTypeConverter {
    @TypeConverter
    fun fromActionType(type: RequestType): String {
        return type.name
    }

    @TypeConverter
    fun toActionType(name: String): RequestType {
        return RequestType.valueOf(name)
    }
}
