package com.lanvino.common.modules

/**
 * Finds the app module's entry classes (activities and the main service) by name, so the common
 * code can start them without depending on the app module. A class that is missing fails on first
 * use with ClassNotFoundException.
 */
class ModuleClassFinder private constructor(private val loader: ClassLoader) {

    val mainActivityClass: Class<*> by lazy { find(MAIN_ACTIVITY) }
    val serviceClass: Class<*> by lazy { find(SERVICE) }
    val pttActivityClass: Class<*> by lazy { find(PTT_ACTIVITY) }
    val callActivityClass: Class<*> by lazy { find(CALL_ACTIVITY) }

    private fun find(name: String): Class<*> = Class.forName(name, false, loader)

    companion object {
        private const val MAIN_ACTIVITY = "com.lanvino.voip.ui.main.MainActivity"
        private const val SERVICE = "com.lanvino.common.util.ControllersService"
        private const val PTT_ACTIVITY = "com.lanvino.voip.ui.ptt.PttActivity"
        private const val CALL_ACTIVITY = "com.lanvino.voip.ui.call.CallActivity"

        @JvmField
        val instance = ModuleClassFinder(ModuleClassFinder::class.java.classLoader!!)

        @JvmStatic
        fun getInstance(): ModuleClassFinder = instance
    }
}
