package com.lanvino.common.controller.provisioning.core

/** Why a provisioning login or refresh failed: the HTTP status (or -1 without one) and a text. */
class ProvisioningError(val code: Int, val message: String) {
    override fun toString(): String = "ProvisioningError($code: $message)"
}
