/*
 * Holds one call-log row's data and its precomputed visibility flags, and supplies the
 * CallLogItemModel base with an id, the call date as creation time, a non-group flag and a row
 * type chosen by whether recording info is shown.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallType

data class CallLogContentItem(
    override val id: String,
    val callType: CallType,
    val date: Long,
    val durationSeconds: Int,
    val recordFileName: String,
    val forwardedTo: String,
    val isCallForwardedInfoVisible: Boolean,
    val isCallDateColored: Boolean,
    val isCallDurationVisible: Boolean,
    val isRecordInfoVisible: Boolean,
    val isSaveButtonVisible: Boolean,
    val remoteName: String,
    val hostedCollab: Boolean,
    val deviceName: String,
    var externalId : String,
    var isPttItem: Boolean):CallLogItemModel() {

    /**
     * Never reassigned in this class, so isGroup() always returns false for content items.
     */
    private var isGroup = false

    override fun createdAt() = date
    override fun isGroup() = isGroup

    // 2 = item with recording info, 1 = plain item
    override fun getItemType() =
        if (isRecordInfoVisible) 2 else 1
}
