package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told when settings it observes change (see Settings#attachWeakObserver). Called on the thread
 * that wrote them, once per write or committed transaction.
 */
public interface ISettingsObserver {
    /**
     * @param changedSettings those of the observed settings whose value changed
     */
    void onSettingsChanged(Set<ESetting> changedSettings);
}
