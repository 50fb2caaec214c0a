package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.TypeConverter
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RecordTypeConverter
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.RequestTypeConverter
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity

/** The marker rows of table im_meta, under the name ImDatabase lists them. */
typealias ImMetaData = com.lanvino.common.controller.im.storiodb.entities.ImMetaData

/** The pending remote-sync requests of table sync_requests (ImDatabase MIGRATION_4_5). */
typealias ImSyncRecord = SyncRequestEntity

@Dao
interface ImMetaDao {
    /** A row with the same Name replaces the old one (the table's Name constraint). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(metaData: com.lanvino.common.controller.im.storiodb.entities.ImMetaData): Long

    /** The marker [name] / [value], or null when it was never stored. */
    @Query("SELECT * FROM im_meta WHERE Name = :name AND Value = :value LIMIT 1")
    fun getMetaData(name: String, value: String): com.lanvino.common.controller.im.storiodb.entities.ImMetaData?
}

/** Type converters of ImDatabase: the sync record and request types are stored by name. */
class Converter {
    private val recordTypes = RecordTypeConverter()
    private val requestTypes = RequestTypeConverter()

    @TypeConverter
    fun fromRecordType(type: RecordType): String = recordTypes.fromActionType(type)

    @TypeConverter
    fun toRecordType(name: String): RecordType = recordTypes.toActionType(name)

    @TypeConverter
    fun fromRequestType(type: RequestType): String = requestTypes.fromActionType(type)

    @TypeConverter
    fun toRequestType(name: String): RequestType = requestTypes.toActionType(name)
}
