/*
 * Models one grouped call-log row that holds the shared number, contact and account details, plus
 * its individual entries in items and their call types, and reports itself to the base model as a
 * group.
 */
package com.lanvino.voip.ui.main.calllog

import android.graphics.Bitmap

import com.lanvino.common.controller.calllog.db.calllogtable.CallType

/**
 * Only constructor properties feed the generated equals and hashCode, so adding to callTypes or
 * items changes equality.
 */
data class CallLogGroupItem(
    override val id: String,
    val number: String,
    var numberType: String = "",
    var displayName: String = "",
    val date: Long,
    var contactId: String = "",
    var buddyKey: String? = null,
    var contactPhoto: Bitmap? = null,
    var isContactInfoDeprecated: Boolean = true,
    var isCallButtonVisible: Boolean = true,
    val callTypes: MutableList<CallType> = mutableListOf(),
    val items: MutableList<CallLogContentItem> = mutableListOf(),
    val accountName: String = "",
    val accountId: Int,
    val accountDomain: String,
    val remoteDomain: String,
    val hostedCollab: Boolean,
    var externalId: String = "",
    val type: GroupType = GroupType.DEFAULT
) : CallLogItemModel() {
    // UI state, kept out of equals/hashCode/copy
    var isExpanded: Boolean = false
    var isSelected: Boolean = false

    private val isGroupItem = true
    override fun getItemType(): Int = 0
    override fun createdAt(): Long = date
    /**
     * Always true, because isGroupItem is a fixed private value.
     */
    override fun isGroup(): Boolean = isGroupItem
    companion object {
        private const val TAG = "CallLogGroupItem"
    }
}
