package com.lanvino.common.uiframework.presenters

import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log

/**
 * Keeps one presenter per screen descriptor, so a presenter outlives the screen instances that use
 * it (a screen re-created after a configuration change gets the same presenter back). A presenter
 * lives until its screen destroys it or the manager shuts down.
 */
class PresenterManager {

    companion object {
        private const val TAG = "PresenterManager"
    }

    private val mPresenters = HashMap<IScreenEnum, AbstractPresenter>()

    /**
     * Returns the presenter kept for [descriptor], creating it (no-argument constructor, then
     * onCreate) when there is none. A kept presenter of another class (the screen was branded
     * differently) is destroyed and replaced.
     */
    @Synchronized
    fun <T : AbstractPresenter> getPresenter(presenterClass: Class<out T>, descriptor: IScreenEnum): T {
        val existing = mPresenters[descriptor]
        if (existing != null) {
            if (presenterClass.isInstance(existing)) {
                return presenterClass.cast(existing)!!
            }
            Log.w(TAG, "Replacing ${existing.javaClass.simpleName} of ${descriptor.name()} with ${presenterClass.simpleName}")
            destroyPresenter(descriptor)
        }
        val constructor = presenterClass.getDeclaredConstructor()
        constructor.isAccessible = true
        val presenter = constructor.newInstance()
        mPresenters[descriptor] = presenter
        presenter.onCreate()
        return presenter
    }

    /**
     * Returns false when no presenter was kept for [descriptor].
     */
    @Synchronized
    fun destroyPresenter(descriptor: IScreenEnum): Boolean {
        val presenter = mPresenters.remove(descriptor) ?: return false
        presenter.onDestroy()
        return true
    }

    /**
     * Destroys every presenter.
     */
    @Synchronized
    fun shutdown() {
        for (descriptor in mPresenters.keys.toList()) {
            destroyPresenter(descriptor)
        }
    }
}
