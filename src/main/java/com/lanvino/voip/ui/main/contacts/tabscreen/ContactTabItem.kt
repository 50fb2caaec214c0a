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
) : Serializable
