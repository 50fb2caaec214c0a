package com.lanvino.voip.ui.main.calllog.callloglist

/**
 * Clicks on the rows of the call log list, by adapter position: the group row itself, its call
 * and contact buttons, and the buttons of a row that has a call recording.
 */
interface CallLogListClickHandler {

    fun onGroupClicked(position: Int)

    fun onCallButtonClicked(position: Int)

    fun onContactButtonClicked(position: Int)

    fun onItemDeleteRecordButtonClicked(position: Int)

    fun onItemSaveRecordButtonClicked(position: Int)

    fun onItemShareRecordButtonClicked(position: Int)

    fun onItemPlayRecordButtonClicked(position: Int)
}
