package com.lanvino.common.uireusable.adapters

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.Disposable

/**
 * Base of the buddy tab's lists (flat and grouped). The list follows its items only between
 * [start] and [stop]: start subscribes to the items (subscribe), stop ends that subscription, so
 * a stopped screen or a swapped-out adapter no longer updates.
 */
abstract class BuddyTabAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private var subscription: Disposable? = null

    /** Subscribes to the items and applies every new list; called by [start]. */
    protected abstract fun subscribe(): Disposable

    /** Starts following the items; a second start while started does nothing. */
    fun start() {
        if (subscription?.isDisposed != false) {
            subscription = subscribe()
        }
    }

    fun stop() {
        subscription?.dispose()
        subscription = null
    }
}
