// Stand-in for the Good Dynamics secure container, which is not part of this build: it reports the
// container absent.
package com.lanvino.common.controller.gooddynamics

import com.lanvino.common.util.Log

/**
 * Controller of the Good Dynamics secure container. This build is made without the Good Dynamics
 * library, so the controller only finds out and reports that the container is absent; nothing is
 * set up and nothing needs releasing.
 */
class GoodController {

    /** Whether the Good Dynamics runtime is part of this build. */
    val isGoodDynamicsBuild: Boolean = try {
        Class.forName(GD_RUNTIME, false, GoodController::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    init {
        Log.i(TAG, if (isGoodDynamicsBuild) "Good Dynamics runtime found, but this build does not drive it"
                   else "Not a Good Dynamics build")
    }

    fun destroy() {
        Log.d(TAG, "destroy: no Good Dynamics session to close (GD build: $isGoodDynamicsBuild)")
    }

    private companion object {
        const val TAG = "GoodController"
        const val GD_RUNTIME = "com.good.gd.GDAndroid"
    }
}
