/*
 * Holds a chat API that is resolved from BriaGraph only on first access.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.modules.BriaGraph

class BuddyPickerPresenterDependencies {
    val chatApi: ChatApi by lazy {
        BriaGraph.chatApi
    }
}
