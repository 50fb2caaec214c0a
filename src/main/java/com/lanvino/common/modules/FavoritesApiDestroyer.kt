/*
 * Shutdown callback that releases a FavoritesApiImpl by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl

object FavoritesApiDestroyer : (FavoritesApiImpl) -> Unit {
    override fun invoke(it: FavoritesApiImpl) {
        it.destroy()
    }
}
