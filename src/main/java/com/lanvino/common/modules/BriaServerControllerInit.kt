package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController

val BriaServerControllerInit: WebApiController
    get() {
        val application = BriaGraph.application
        val accounts = BriaGraph.accounts
        val ownPresenceManager = BriaGraph.ownPresenceManager
        val collaborationController = BriaGraph.collaborationController
        val briaApiNotifications = BriaGraph.briaApiNotifications
        val callLogDatabase = BriaGraph.callLogDatabase
        val phoneCtrl = BriaGraph.phoneCtrl
        // These are passed as functions, not results, so the controller calls back into the graph
        // for each contact lookup.
        val function = BriaGraph::findContactByNumber
        val function1 = BriaGraph::getContactById
        val permissionChecker = BriaGraph.permissionChecker
        val buddies = BriaGraph.buddies
        val settings = BriaGraph.settings
        val presenceStatuses = BriaGraph.presenceStatuses
        val provisioning = BriaGraph.provisioning
        val systemServices = BriaGraph.systemServices
        val backgroundOrForegroundObservable = BriaGraph.backgroundOrForegroundObservable
        // The argument order must match the WebApiController constructor. dispose() is the
        // registered teardown, and each read registers another controller.
        return BriaGraph.registerForShutdown(WebApiController(application, accounts, ownPresenceManager, collaborationController, briaApiNotifications, callLogDatabase, phoneCtrl, function, function1, permissionChecker, buddies, settings, presenceStatuses, provisioning, systemServices, backgroundOrForegroundObservable)) { it.dispose() }
    }
