/*
 * Holds the file picker's data provider and titles the screen with the internal-storage label
 * followed by the provider's relative folder path.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class FilePickerPresenter : AbstractPresenter() {
    val dataProvider: FilePickerDataProvider = FilePickerDataProvider(context)

    fun getTitle(): String {
        return getString(R.string.tInternalStorage) + dataProvider.relativeFolderPath
    }
}
