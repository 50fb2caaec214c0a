/*
 * Supplies an AccountRegistrationStateTracker over the graph's accounts; with no backing field,
 * every read constructs a new tracker.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.rx.AccountRegistrationStateTracker

val AccountRegistrationStateTrackerInit: AccountRegistrationStateTracker
    get() {
        return AccountRegistrationStateTracker(BriaGraph.accounts)
    }
