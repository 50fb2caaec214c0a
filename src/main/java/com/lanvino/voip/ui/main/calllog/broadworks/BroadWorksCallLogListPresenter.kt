/*
 * Call log presenter that turns off the update-contact, add-contact, transfer-call and send-IM
 * menu items for every position. On each screen resume it passes a fresh CallLogEntity to the
 * inherited repository's put, and it holds that one subscription until unsubscribe or destroy
 * disposes it.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter

import io.reactivex.disposables.Disposable

class BroadWorksCallLogListPresenter : CallLogListPresenter() {

    private var mDisposable: Disposable? = null

    override fun isMenuUpdateContactEnabled(position: Int): Boolean = false
    override fun isMenuAddContactEnabled(position: Int): Boolean = false
    override fun isMenuTransferCallEnabled(position: Int): Boolean = false
    override fun isMenuSendImEnabled(position: Int): Boolean = false

    fun onScreenResumed() {
        // Drop any earlier put so that repeated resumes never stack subscriptions.
        mDisposable?.dispose()
        mDisposable = mCallLogRepo
            .put(CallLogEntity())
            .subscribe(ScreenResumedSuccessConsumer, ScreenResumedErrorConsumer)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mDisposable?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable?.dispose()
    }

    companion object {
        private const val TAG = "BroadWorksCallLogListPresenter"
    }
}
