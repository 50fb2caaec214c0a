/*
 * Adapts BriaShortcutManager teardown into a function value that calls destroy on the manager
 * passed in.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.BriaShortcutManager

object ShortcutManagerDestroyer : (BriaShortcutManager) -> Unit {
    override fun invoke(shortcutManager: BriaShortcutManager) {
        shortcutManager.destroy();
    }
}
