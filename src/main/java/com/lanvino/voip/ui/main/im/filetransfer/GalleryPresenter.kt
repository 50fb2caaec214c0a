/*
 * Holds the gallery data provider and a nullable sender name that defaults to empty.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.GalleryListDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class GalleryPresenter : AbstractPresenter() {
    val dataProvider = GalleryListDataProvider(context)
    var senderName: String? = ""

    fun getTitle(): String {
        // A null, empty or blank active folder falls back to the gallery label; otherwise the
        // folder name is the title.
        return if (dataProvider.activeFolder.isNullOrBlank())
            getString(R.string.tGallery)
        else
            dataProvider.activeFolder!!
    }
}
