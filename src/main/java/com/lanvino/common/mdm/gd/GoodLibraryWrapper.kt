// Stand-in for the Good Dynamics (BlackBerry Dynamics) library, which is not part of this build: it
// says the library is absent and refuses the calls that need it.
package com.lanvino.common.mdm.gd

import android.app.Activity

/**
 * Entry to the Good Dynamics (BlackBerry Dynamics) library. This build is made without that
 * library: [LIBRARY_IN_BUILD] is false and calls that need it fail with [IllegalStateException].
 */
object GoodLibraryWrapper {

    /** Whether the Good Dynamics library is linked into this build. */
    const val LIBRARY_IN_BUILD = false

    private const val NOT_A_GD_BUILD = "not a Good Dynamics build: the GD library is not part of this build"

    /**
     * Would start the GD authorization UI on the activity, which then hears back through
     * wrapper_interfaces.IGoodStateListenerWrapper.
     */
    @JvmStatic
    fun startGdFragment(activity: Activity) {
        throw IllegalStateException("$NOT_A_GD_BUILD (startGdFragment from ${activity.javaClass.simpleName})")
    }
}
