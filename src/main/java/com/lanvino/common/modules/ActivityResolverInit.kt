/*
 * Supplies an ActivityResolver from the graph's settings, provisioning and phone controller; each
 * read builds a new resolver.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.activities.ActivityResolver

val ActivityResolverInit: ActivityResolver
    get() {
        return ActivityResolver(BriaGraph.settings, BriaGraph.provisioning, BriaGraph.phoneCtrl)
    }
