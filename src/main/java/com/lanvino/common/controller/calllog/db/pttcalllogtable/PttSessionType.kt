package com.lanvino.common.controller.calllog.db.pttcalllogtable

/** Whether a push-to-talk session went to one person or to a channel; stored by name. */
enum class PttSessionType {
    ONE_TO_ONE,
    ONE_TO_MANY
}
