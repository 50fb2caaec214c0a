package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.util.Optional

/**
 * Keeps the presence the user chose last (status and note) across restarts, in the app's private
 * preferences, so OwnPresenceManager starts from it and returns to it after a call.
 */
class OwnPresenceRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The saved presence; missing when none was saved or the saved status no longer exists. */
    val presenceFromSettings: Optional<OwnPresence>
        get() {
            val name = preferences.getString(KEY_STATUS, null) ?: return Optional.missing()
            val status = EPresenceStatus.values().firstOrNull { it.name == name } ?: return Optional.missing()
            return Optional.fromNullable(OwnPresence(status, preferences.getString(KEY_NOTE, "")))
        }

    fun savePresenceToSettings(presence: OwnPresence) {
        preferences.edit()
            .putString(KEY_STATUS, presence.status.name)
            .putString(KEY_NOTE, presence.realPresenceNote)
            .apply()
    }

    private companion object {
        const val FILE = "own_presence"
        const val KEY_STATUS = "status"
        const val KEY_NOTE = "note"
    }
}
