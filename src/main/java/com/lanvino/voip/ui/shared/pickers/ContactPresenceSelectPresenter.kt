/*
 * Builds the rows for the extension picker.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class ContactPresenceSelectPresenter : AbstractPresenter() {
    companion object {
        private const val TAG = "DialogListPresenter"
    }

    class Item(val text: String, val extension: String)

    fun getItems(extensions: List<String>): List<Item> {
        val none = getString(R.string.ce_contact_extension_none)
        /**
         * A leading row shows the localized none label and carries an empty extension; each given
         * extension follows as its own label and value.
         */
        return listOf(Item(none, "")) + extensions.map { Item(it, it) }
    }
}
