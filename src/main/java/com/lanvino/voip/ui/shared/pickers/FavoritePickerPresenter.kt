/*
 * Lets the user pick contacts and adds them as favorites for the current owner. The base advanced
 * picker lists contacts from a ContactDataProvider and gets chips from a separate, cached
 * ContactDataChipsProvider. It hands the selection to processDataInBackground, which builds
 * favorite items and saves them in one addFavorites call.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ContactDataChipsProvider
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerPresenter

class FavoritePickerPresenter : AbstractAdvancedPickerPresenter<ContactDataItem>() {

    private val contactsDB get() = BriaGraph.contactsDB
    private var cContactDataChipsProvider: ContactDataChipsProvider? = null

    override fun createDataProvider(): IFilterableDataProvider<ContactDataItem> {
        return ContactDataProvider(context, contactsDB)
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<ContactDataItem> {
        // Created on the first request and reused afterwards, so every later call returns the same
        // chips provider.
        if (cContactDataChipsProvider == null) {
            cContactDataChipsProvider = ContactDataChipsProvider(ContactDataProvider(context, contactsDB))
        }
        return cContactDataChipsProvider!!
    }

    override fun processDataInBackground(data: List<ContactDataItem>): Any? {
        // Only contacts that are not yet favorites of the current owner are added
        val favorites = data
                .filterNot {BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(it.id.toInt())}
                .map { FavoriteDataItem.Builder(it.id.toInt(), Settings.get(context).getOwner(), it.displayName).apply { setImageUri(it.imageUri) }.build() }

        // The success event fires only when addFavorites returns true. If every picked contact is
        // already a favorite, the list passed here is empty.
        if (BriaGraph.favoritesApi.addFavorites(favorites)) {
            firePresenterEvent(AbstractPickerPresenter.PickerPresenterEvents.SHOW_INFO, getString(R.string.tFavoriteAddSuccess))
        }
        // No result object is produced; the screen only reacts to the completion.
        return null
    }
}
