@file:JvmName("RecyclerMethodsKt")

package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.inflateForRecycler(parent: ViewGroup, @LayoutRes layout: Int): View {
  // Passing parent gives the right layout params; false leaves attaching to the RecyclerView.
  return LayoutInflater.from(parent.context).inflate(layout, parent, false)
}

/**
 * Diff two lists whose items are data class instances that implement `Equals`
 * via the class default implementation, avoids having to write the same
 * boilerplate diff over and over.
 * A lambda for taking T to a unique identifier for that instance
 * is needed to test if two items are the same.
 * `areItemsEqual` is not needed.
 */
fun <T, TId> diffDataClassLists(oldList: List<T>, newList: List<T>, getId: (T) -> TId): DiffUtil.DiffResult {
  // Items count as the same when their ids match; contents compare with data class equals, so any
  // field change counts as changed.
  return diffLists(oldList, newList, { old, new -> getId(old) == getId(new) }, { old, new -> old == new })
}

/**
 * Runs synchronously on the calling thread, and the callbacks index both lists, so neither list
 * may change during the call.
 */
fun <T> diffLists(oldList: List<T>, newList: List<T>, areItemsSame: (T, T) -> Boolean, areItemsEqual: (T, T) -> Boolean): DiffUtil.DiffResult {
  return DiffUtil.calculateDiff(object : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
      return oldList.size
    }

    override fun getNewListSize(): Int {
      return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      val oldItem = oldList[oldItemPosition]
      val newItem = newList[newItemPosition]
      return areItemsSame(oldItem, newItem)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      val oldItem = oldList[oldItemPosition]
      val newItem = newList[newItemPosition]
      return areItemsEqual(oldItem, newItem)
    }
  })
}
