package com.lanvino.common.mdm.gd.wrapper_interfaces

/**
 * Hears the Good Dynamics library's state changes for the activity that started its authorization
 * (GoodLibraryWrapper.startGdFragment).
 */
interface IGoodStateListenerWrapper {
    /** The user is authorized; the app may start. Can come more than once. */
    fun onAuthorized()
    fun onLocked()
    /** The container was wiped; the app's own data has to go as well. */
    fun onWiped()
    fun onUpdateConfig(config: Map<String, Any>)
    fun onUpdatePolicy(policy: Map<String, Any>)
    fun onUpdateServices()
    fun onUpdateEntitlements()
}
