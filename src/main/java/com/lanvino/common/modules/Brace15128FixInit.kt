package com.lanvino.common.modules

import com.lanvino.common.util.Brace15128Fix

/**
 * A getter, so each read builds a new Brace15128Fix from settings and accounts.
 */
val Brace15128FixInit: Brace15128Fix
    get() {
        return Brace15128Fix(BriaGraph.settings, BriaGraph.accounts)
    }
