package com.lanvino.common.uiframework.lists.recycler

import androidx.recyclerview.widget.DiffUtil

/**
 * DiffUtil callback between two lists: a subclass says when two items are the same row and when
 * a row's contents are unchanged.
 */
abstract class ListBasedDiffUtilCallback<T>(private val oldData: List<T>, private val newData: List<T>) : DiffUtil.Callback() {

    abstract fun areItemsTheSame(l: T, r: T): Boolean

    abstract fun areContentsTheSame(l: T, r: T): Boolean

    override fun getOldListSize(): Int = oldData.size

    override fun getNewListSize(): Int = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areItemsTheSame(oldData[oldItemPosition], newData[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areContentsTheSame(oldData[oldItemPosition], newData[newItemPosition])
}
