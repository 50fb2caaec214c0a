package com.lanvino.voip.ui.main.contacts

/**
 * The outcome of adding a buddy: [AddBuddySuccess] with the new buddy, or one of [AddBuddyFail].
 */
abstract class AddBuddyResult
