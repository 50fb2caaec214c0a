/*
 * Failed add-buddy outcomes: unknown error, timeout, or an error carrying a message.
 */
package com.lanvino.voip.ui.main.contacts

sealed class AddBuddyFail : AddBuddyResult() {
    object UnknownError : AddBuddyFail()
    object Timeout : AddBuddyFail()
    class Error(
        val message: String,
    ) : AddBuddyFail()
}
