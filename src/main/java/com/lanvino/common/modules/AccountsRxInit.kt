/*
 * Supplies an AccountsRx over the graph's accounts, building a new one on every read.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.AccountsRx

val AccountsRxInit: AccountsRx
    get() {
        return AccountsRx(BriaGraph.accounts)
    }
