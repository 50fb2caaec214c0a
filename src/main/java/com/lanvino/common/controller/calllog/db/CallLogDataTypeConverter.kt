/*
 * Lets Room store the four call log enums as TEXT. Each from-method writes the constant's name,
 * and the matching to-method reads it back with valueOf.
 */
package com.lanvino.common.controller.calllog.db

import androidx.room.TypeConverter
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.calllog.db.synctable.Action

/**
 * The enum columns of the call log database hold the constant's name (TEXT NOT NULL).
 */
class CallLogDataTypeConverter {
    @TypeConverter
    fun fromCallType(value: CallType): String = value.name

    /**
     * valueOf throws IllegalArgumentException for a name no constant has, so renaming a constant
     * makes rows stored under the old name unreadable.
     */
    @TypeConverter
    fun toCallType(value: String): CallType = CallType.valueOf(value)

    @TypeConverter
    fun fromPttCallType(value: PttCallType): String = value.name

    @TypeConverter
    fun toPttCallType(value: String): PttCallType = PttCallType.valueOf(value)

    @TypeConverter
    fun fromPttSessionType(value: PttSessionType): String = value.name

    @TypeConverter
    fun toPttSessionType(value: String): PttSessionType = PttSessionType.valueOf(value)

    @TypeConverter
    fun fromAction(value: Action): String = value.name

    @TypeConverter
    fun toAction(value: String): Action = Action.valueOf(value)
}
