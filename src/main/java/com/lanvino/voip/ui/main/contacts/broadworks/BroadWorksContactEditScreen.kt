/*
 * Edit screen bound to BroadWorksContactEditPresenter through getPresenterClass, so the BroadWorks
 * add flow runs. The annotations select the shared edit layout, menu and stay-under-keyboard
 * behaviour.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditScreen

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
@StayUnderKeyboard
class BroadWorksContactEditScreen : ContactEditScreen<BroadWorksContactEditPresenter>() {
    override fun getPresenterClass(): Class<BroadWorksContactEditPresenter> {
        return BroadWorksContactEditPresenter::class.java
    }

    companion object {
        private const val TAG = "BroadWorksContactEditScreen"
    }
}
