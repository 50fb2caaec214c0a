/*
 * Base type for call log list rows. It supplies the id used as the row identifier, the creation
 * time, and which of the three view kinds a row uses.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

abstract class CallLogItemModel : IdentifiableDataItem {

    open val id = ""
    open fun isGroup() = false

    /**
     * These constants are the values getItemType returns and the adapter switches on.
     */
    companion object {
        const val TYPE_ITEM_GROUP = 0
        const val TYPE_ITEM_CONTENT = 1
        const val TYPE_ITEM_CONTENT_RECORD = 2
    }

    override fun getUniqueIdentifier(): String {
        return id
    }

    abstract fun createdAt(): Long

    abstract fun getItemType(): Int

}
