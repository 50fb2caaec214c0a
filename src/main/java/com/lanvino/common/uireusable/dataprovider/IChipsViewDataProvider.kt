/*
 * Maps a chip's id back to its data item; null if unknown.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry

interface IChipsViewDataProvider<DataType : IdentifiableChipEntry> {

    fun getItemById(id: String): DataType?

}
