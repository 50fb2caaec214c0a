package com.lanvino.common.controller

import android.content.Context
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils

/**
 * The build configuration of the running app. Debug mode (developer menus, extra logging, checks
 * that crash on purpose) exists only in a debuggable build (FLAG_DEBUGGABLE); allowDevMode can
 * switch it within such a build but never opens it in a release build.
 *
 * The application registers itself through [init] when it starts; until then [get] answers a
 * configuration without a context, which is not in debug mode.
 */
class ClientConfig private constructor(context: Context?) {

    internal val applicationContext: Context? = context?.applicationContext ?: context

    private val debuggable: Boolean = context != null && Utils.Build.isDebug(context)

    @Volatile
    private var devModeAllowed = true

    val isDebugMode: Boolean
        get() = debuggable && devModeAllowed

    fun allowDevMode(allow: Boolean) {
        if (allow && !debuggable) {
            Log.w(TAG, "Developer mode refused: this is not a debuggable build")
        }
        devModeAllowed = allow
    }

    /** The brand's and provisioning's visibility of every interface element, read fresh each time. */
    val guiVisibilities: MutableMap<EGuiElement, EGuiVisibility>
        get() = GuiVisibilityStore().guiVisibilities

    /** Elements without a stored visibility are Enabled. */
    fun getGuiVisibility(element: EGuiElement): EGuiVisibility =
            guiVisibilities[element] ?: EGuiVisibility.Enabled

    companion object {
        private const val TAG = "ClientConfig"

        @Volatile
        private var instance: ClientConfig? = null
        private val unregistered = ClientConfig(null)

        /** Called by the application at start; a second call replaces the configuration. */
        @JvmStatic
        fun init(context: Context): ClientConfig = ClientConfig(context).also { instance = it }

        @JvmStatic
        fun get(): ClientConfig = instance ?: unregistered
    }
}
