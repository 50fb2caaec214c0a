/*
 * Filter for onMenuDelete that keeps content items whose isRecordInfoVisible flag is set.
 */
package com.lanvino.voip.ui.main.calllog

internal object HasRecordFile : (CallLogContentItem) -> Boolean {

    override fun invoke(p1: CallLogContentItem): Boolean = p1.isRecordInfoVisible
}
