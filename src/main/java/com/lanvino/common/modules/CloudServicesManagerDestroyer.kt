/*
 * Destroy callback that CloudServicesManagerFactory registers; it calls destroy on the given
 * CloudServicesManager.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager

object CloudServicesManagerDestroyer : (CloudServicesManager) -> Unit {
    override fun invoke(manager: CloudServicesManager) = manager.destroy()
}
