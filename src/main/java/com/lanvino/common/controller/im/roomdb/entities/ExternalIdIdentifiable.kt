/*
 * Exposes a string external identifier that entities such as Message implement.
 */
package com.lanvino.common.controller.im.roomdb.entities

interface ExternalIdIdentifiable {
    val externalID: String
}
