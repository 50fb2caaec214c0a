/*
 * Creates a new Mwi from the graph's accounts and accountsRx on every call, with no shutdown
 * registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.mwi.Mwi

object MwiProvider : () -> Mwi {
    override fun invoke(): Mwi {
        return Mwi(BriaGraph.accounts, BriaGraph.accountsRx)
    }
}
