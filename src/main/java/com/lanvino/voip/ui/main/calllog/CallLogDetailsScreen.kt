/*
 * Drives the call-log details list screen. It keeps a group id across state saves and applies
 * filter-type messages to the presenter's filter. Presenter GO_UP events make it navigate up, and
 * recording actions are forwarded to the presenter by adapter position.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

@Layout(R.layout.calllog_list_screen)
class CallLogDetailsScreen: CallLogAbstractScreen<CallLogDetailsPresenter>() {

    /**
     * -1 means no group id has been restored yet.
     */
    private var id: Long = -1L

    companion object {
        private const val TAG = "CallLogDetailsScreen"
    }

    override fun getPresenterClass(): Class<CallLogDetailsPresenter> = CallLogDetailsPresenter::class.java

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        mIgnoreUpButton = true
    }

    override fun onStart(inState: Bundle?) {

        super.onStart(inState)
        // Only a saved value other than -1 replaces id, so a null bundle on first start leaves it
        // at -1; this runs before the presenter starts.
        inState?.getLong("KEY_CALL_LOG_DETAILS_GROUP_ID", -1L)?.takeIf { it != -1L }?.let { id = it }

        presenter.onScreenStart(inState)
        layout.setTag(R.string.tCallLogDetailsScreenTag)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)

        if (event.type == CallLogDetailsPresenter.Events.GO_UP) {
            coordinator.flow().goUp()
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        (message.getSerializable("FILTER_CALL_TYPE") as? CallLogFilter.FilterType)?.let {
            // copyWithType keeps the current query, so search text survives a type switch;
            // messages without a FilterType under this key leave the filter unchanged.
            presenter.filter = presenter.filter.copyWithType(it)
        }
        super.onNewMessage(message, sender)
    }

    override fun onSaveState(stateBundle: Bundle) {
        // Written even when still -1; onStart ignores that value on restore.
        stateBundle.putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", id)
        super.onSaveState(stateBundle)
    }

    /**
     * Call, contact and group clicks do nothing on this screen.
     */
    override fun onCallButtonClicked(adapterPosition: Int) {}

    override fun onContactButtonClicked(adapterPosition: Int) {}

    override fun onGroupClicked(adapterPosition: Int) {}

    /**
     * The raw adapter position is passed on; the presenter maps it to an item.
     */
    override fun onItemDeleteRecordButtonClicked(adapterPosition: Int) {
        presenter.onItemDeleteCallRecordButtonClicked(adapterPosition)
    }

    override fun onItemSaveRecordButtonClicked(adapterPosition: Int) {
        presenter.onItemSaveCallRecordButtonClicked(adapterPosition)
    }

    override fun onItemShareRecordButtonClicked(adapterPosition: Int) {
        presenter.onItemShareCallRecordButtonClicked(adapterPosition)
    }

    override fun onItemPlayRecordButtonClicked(adapterPosition: Int) {
        presenter.onItemPlayCallRecordButtonClicked(adapterPosition)
    }

}
