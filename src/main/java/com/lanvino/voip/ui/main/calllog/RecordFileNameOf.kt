/*
 * Maps a content item to its recordFileName so that onMenuDelete can delete that file.
 */
package com.lanvino.voip.ui.main.calllog

internal object RecordFileNameOf : (CallLogContentItem) -> String {

    override fun invoke(p1: CallLogContentItem): String = p1.recordFileName
}
