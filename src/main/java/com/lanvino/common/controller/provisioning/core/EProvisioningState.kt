/*
 * The log-in states of IProvisioning; only LoggedIn is remembered across restarts.
 */
package com.lanvino.common.controller.provisioning.core

enum class EProvisioningState {
    LoggedOut,
    LoggingIn,
    LoggedIn
}
