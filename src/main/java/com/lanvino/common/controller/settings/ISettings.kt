package com.lanvino.common.controller.settings

/** Settings that can also be written; a write reaches the observers of the setting. */
interface ISettings<K> : ISettingsReader<K> {
    /**
     * Stores [value] in the form of the setting's type (a number written to a text setting is kept
     * as its text); null clears the setting back to its default.
     */
    operator fun set(key: K, value: Any?)
}
