/*
 * Ties the Genband call log presenter to the shared call log list layout and menu, so the base
 * screen builds a GenbandCallLogListPresenter for this screen.
 */
package com.lanvino.voip.ui.main.calllog.genband

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListScreen

@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.call_log_list_menu)
class GenbandCallLogListScreen : CallLogListScreen<GenbandCallLogListPresenter>() {
    override fun getPresenterClass(): Class<out GenbandCallLogListPresenter> {
        return GenbandCallLogListPresenter::class.java
    }
}
