package com.lanvino.common.controller.settings.branding

/** Whether an interface element (EGuiElement) is shown. An element with no entry counts as Enabled. */
enum class EGuiVisibility {
    Enabled,
    Hidden
}
