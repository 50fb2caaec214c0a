/*
 * Supplies a BroadworksModule from settings, the application, accounts and the shared controller
 * observable, built anew per read.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule

val BroadWorksModuleInit: BroadworksModule
    get() {
        return BroadworksModule(BriaGraph.settings, BriaGraph.application, BriaGraph.accounts, ControllerObservable.getObservable())
    }
