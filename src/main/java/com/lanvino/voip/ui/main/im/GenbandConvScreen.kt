/*
 * Hosts the Genband conversation presenter and routes forwarding through a friend picker. On start
 * it pushes any saved directory index into the presenter before the base start continues. For IM
 * and chat-room conversations it opens the picker as a dialog. The picker's reply is passed to the
 * presenter's forward, which builds the final forwarding bundle.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {

    override fun getPresenterClass(): Class<GenbandConvPresenter> {
        return GenbandConvPresenter::class.java
    }

    override fun onStart(savedInstanceState: Bundle?) {
        // Without the key the presenter keeps its default index of 0. Setting it before
        // super.onStart means the presenter already holds it when the base start proceeds.
        if (savedInstanceState != null && savedInstanceState.containsKey("DIRECTORY_LIST_INDEX")) {
            presenter.setDirectoryIndex(savedInstanceState.getInt("DIRECTORY_LIST_INDEX"))
        }
        super.onStart(savedInstanceState)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        // Only the friend picker gets a custom dialog: on tablets it takes the presenter's toolbar
        // color, and on phones it fills the screen. Every other screen uses the base dialog.
        if (whichScreen === EScreenList.FRIEND_PICKER) {
            val screenHolderDialog: ScreenHolderDialog
            if (isInTabletMode) {
                val color = Coloring.decodeColor(presenter.toolbarColor)
                screenHolderDialog = ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .style(9)
                        .backgroundColor(color)
                        .bundle(data).build()
            } else {
                screenHolderDialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(ScreenHolderDialog.STYLE_FULL_SCREEN).bundle(data).build()
            }
            return screenHolderDialog
        }
        return super.createDialogForResult(whichScreen, data)
    }

    override fun openForwardToDialog() {
        // Saves the draft before switching to the picker.
        saveComposedText()
        val data = Bundle()
        data.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        // When the conversation is neither IM nor a chat room, no picker opens and nothing is
        // forwarded.
        if (presenter.isImType || presenter.isChatRoom) {
            data.putBoolean("FORWARD_TO", true)
            showScreenForResult(EScreenList.FRIEND_PICKER, data)
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // A message from the friend picker is treated as the forward selection and handed to the
        // presenter.
        if (sender === EScreenList.FRIEND_PICKER) {
            presenter.forward(message)
        }
    }
}
