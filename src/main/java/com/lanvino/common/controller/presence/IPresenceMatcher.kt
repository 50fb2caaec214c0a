package com.lanvino.common.controller.presence

/**
 * Finds the presence of a list entry by its unique identifier, for adapters whose items carry no
 * presence of their own.
 */
interface IPresenceMatcher {
    /** Icon and note to show for an entry; either is null when there is nothing to show. */
    data class Resources(val iconResourceId: Int?, val description: String?)

    fun getPresenceResources(id: String): Resources

    fun getPresence(id: String): BuddyPresence?
}
