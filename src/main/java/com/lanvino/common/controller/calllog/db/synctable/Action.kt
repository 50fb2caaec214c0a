package com.lanvino.common.controller.calllog.db.synctable

/**
 * What a queued remote sync request asks of the server for its call log entry; stored by name in
 * remote_sync_requests.action.
 */
enum class Action {
    /** Upload the entry. */
    SYNC_ITEM,
    /** Tell the server the entry was seen. */
    MARK_AS_SEEN,
    /** Delete the entry on the server. */
    DELETE_ITEM
}
