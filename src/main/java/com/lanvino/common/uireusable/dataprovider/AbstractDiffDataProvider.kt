package com.lanvino.common.uireusable.dataprovider

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

abstract class AbstractDiffDataProvider<T> {

    var list = ArrayList<T>()

    val selectedItems = ArrayList<T>()

    abstract fun reload()

    /**
     * toSerialized lets onNext be called from several threads without breaking the subject's
     * contract.
     */
    private val sourceOfManuallyChangedList : Subject<ArrayList<T>> = PublishSubject.create<ArrayList<T>>().toSerialized()

    var remotlyChanged : Subject<List<T>> = PublishSubject.create<List<T>>().toSerialized()

    /**
     * Both subjects feed one stream. Each emission replaces the contents of list before reaching
     * subscribers, and replay(1) with autoConnect gives late subscribers the last emitted list.
     */
    var source = remotlyChanged.mergeWith(sourceOfManuallyChangedList)
            .map {
                list.clear()
                list.addAll(it)
                return@map it
            }
            .replay(1)
            .autoConnect()

    private fun cleanData()
    {
        sourceOfManuallyChangedList.onNext(ArrayList())
    }

    /**
     * Clears current selection
     */
    fun clearSelection() {
        selectedItems.clear()
        sourceOfManuallyChangedList.onNext(ArrayList(list))
    }

    /**
     * Returns true, if passed item is already selected
     */
    fun isSelected(item: T): Boolean {
        return selectedItems.contains(item)
    }

    /**
     * Toggles selection of an item: if it was selected, it becomes unselected.
     */
    fun toggleSelection(item: T) {
        // Selection changes are not pushed to source, so observers only see them on the next
        // emission.
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            selectedItems.add(item)
        }
    }

    /**
     * Returns currently selected items as List.
     */
    fun selectedItemsAsList(): List<T> {
        return selectedItems
    }

    /**
     * Returns amount of selected items.
     */
    fun getSelectedCount(): Int {
        return selectedItems.size
    }
}
