/*
 * Call log list screen, built from the list layout and menu, that runs the BroadWorks presenter.
 */
package com.lanvino.voip.ui.main.calllog.broadworks

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListScreen

@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.call_log_list_menu)
class BroadWorksCallLogListScreen : CallLogListScreen<BroadWorksCallLogListPresenter>() {

    override fun getPresenterClass(): Class<BroadWorksCallLogListPresenter> = BroadWorksCallLogListPresenter::class.java

    override fun onResume() {
        super.onResume()
        // Called after the base resume on every resume, so the presenter issues its repository put
        // again each time.
        presenter.onScreenResumed()
    }
}
