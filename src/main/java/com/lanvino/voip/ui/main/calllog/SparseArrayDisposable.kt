package com.lanvino.voip.ui.main.calllog

import android.util.SparseArray

import io.reactivex.disposables.Disposable

/**
 * Keeps one disposable per integer key. Adding under a taken key disposes the previous one. Each
 * method first reads the volatile flag, then checks it again under the lock on the array. Once
 * disposed, every stored disposable has been released, and later additions are disposed right
 * away.
 */
internal class SparseArrayDisposable : Disposable {

    @Volatile
    private var mDisposed = false

    private val mSparseArray = SparseArray<Disposable>()

    override fun isDisposed(): Boolean {
        return mDisposed
    }

    /**
     * clear() returns early once the flag is set, so it must run before mDisposed becomes true, or
     * the stored disposables would never be released.
     */
    override fun dispose() {
        if (mDisposed) return
        synchronized(mSparseArray) {
            if (mDisposed) return
            clear()
            mDisposed = true
        }
    }

    fun add(key: Int, disposable: Disposable) {
        if (!mDisposed) {
            synchronized(mSparseArray) {
                if (!mDisposed) {
                    val old = mSparseArray[key]
                    old?.dispose()
                    mSparseArray.put(key, disposable)
                    return
                }
            }
        }

        // disposed case
        disposable.dispose()
    }

    fun remove(key: Int) {
        if (mDisposed) return
        synchronized(mSparseArray) {
            if (mDisposed) return
            val disposable = mSparseArray[key]
            disposable?.dispose()
            mSparseArray.remove(key)
        }
    }

    fun clear() {
        if (mDisposed) return
        synchronized(mSparseArray) {
            if (mDisposed) return
            for (i in 0 until mSparseArray.size()) {
                val disposable = mSparseArray.valueAt(i)
                disposable?.dispose()
            }
            mSparseArray.clear()
        }
    }

    fun size(): Int {
        if (mDisposed) return 0
        synchronized(mSparseArray) {
            return if (mDisposed) 0 else mSparseArray.size()
        }
    }

}
