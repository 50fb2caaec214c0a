package com.lanvino.common.modules

import com.lanvino.common.util.AccountImPresenceSwitch

/**
 * A getter, so each read builds a new AccountImPresenceSwitch from settings and accounts.
 */
val AccountImPresenceSwitchInit: AccountImPresenceSwitch
    get() {
        return AccountImPresenceSwitch(BriaGraph.settings, BriaGraph.accounts)
    }
