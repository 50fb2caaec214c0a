/*
 * Supplies the web API controller, wired to the graph's accounts, presence, collaboration, call
 * log, contacts, settings and system services, and registers its dispose call for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController

val BriaServerControllerInit: WebApiController
    get() {
        // The contact lookups are passed as function references, so the controller calls back into
        // BriaGraph when it needs them; every read builds a new controller and registers dispose
        // again.
        return BriaGraph.registerForShutdown(WebApiController(
            BriaGraph.application,
            BriaGraph.accounts,
            BriaGraph.ownPresenceManager,
            BriaGraph.collaborationController,
            BriaGraph.briaApiNotifications,
            BriaGraph.callLogDatabase,
            BriaGraph.phoneCtrl,
            BriaGraph::findContactByNumber,
            BriaGraph::getContactById,
            BriaGraph.permissionChecker,
            BriaGraph.buddies,
            BriaGraph.settings,
            BriaGraph.presenceStatuses,
            BriaGraph.provisioning,
            BriaGraph.systemServices,
            BriaGraph.backgroundOrForegroundObservable,
        )) { it.dispose() }
    }
