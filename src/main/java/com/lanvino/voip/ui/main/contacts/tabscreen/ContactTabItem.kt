package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.GlobalConstants
import java.io.Serializable

/**
 * Serializable, so every property's runtime value, including screen, must also be serializable or
 * writing the item fails.
 */
class ContactTabItem(var tagName: GlobalConstants.EContactsFilterType,
                     var textNameId: Int = 0,
                     var hasSearchFromMenu: Boolean = true,
                     var screen: IScreenEnum,
                     var lastSearchString: String = "",
                     val hasRemoteContact: Boolean = false,
                     val cleanSearchOnClose: Boolean = true,
                     var visibility: Boolean = true,
                     var iconTabId:Int = 0
) : Serializable {
    /** Whether the tab manager marked this tab as important. */
    var isImportantTab: Boolean = false

    /**
     * The tab manager's form: titleId and tabIconDrawable are the text and icon resources, and a
     * directory or remote-search tab is one whose contacts come from a server.
     */
    constructor(tagName: GlobalConstants.EContactsFilterType,
                titleId: Int = 0,
                tabIconDrawable: Int = 0,
                screen: IScreenEnum,
                visibility: Boolean = true,
                isImportantTab: Boolean = false,
                isDirectoryTab: Boolean = false,
                isRemoteSearch: Boolean = false
    ) : this(tagName, textNameId = titleId, screen = screen, hasRemoteContact = isDirectoryTab || isRemoteSearch,
            visibility = visibility, iconTabId = tabIconDrawable) {
        this.isImportantTab = isImportantTab
    }
}
