package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.broadworks.BroadworksModule

val BroadWorksModuleInit: BroadworksModule
    get() {
        val settings = BriaGraph.settings
        val application = BriaGraph.application
        val accounts = BriaGraph.accounts
        // The observable comes from ControllerObservable.getObservable() rather than from the
        // graph.
        val observable = ControllerObservable.getObservable()
        return BroadworksModule(settings, application, accounts, observable)
    }
