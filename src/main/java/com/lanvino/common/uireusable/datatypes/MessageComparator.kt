/*
 * Orders messages by ascending time; the sign of the time difference maps earlier to -1, equal to
 * 0.
 */
package com.lanvino.common.uireusable.datatypes

import kotlin.math.sign

object MessageComparator : Comparator<MessageListItemData> {
    override fun compare(o1: MessageListItemData, o2: MessageListItemData): Int {
        return (o1.time - o2.time).sign
    }
}
