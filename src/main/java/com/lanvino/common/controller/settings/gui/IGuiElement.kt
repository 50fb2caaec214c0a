package com.lanvino.common.controller.settings.gui

/** An element of the user interface whose visibility a brand or provisioning can set. */
interface IGuiElement {
    /** The element this one sits in (a screen or group), or null for a top-level element. */
    val parent: IGuiElement?
}
