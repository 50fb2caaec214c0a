package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.activities.ActivityResolver

val ActivityResolverInit: ActivityResolver
    get() {
        // The cast gives the constructor an ISettingsReader and throws ClassCastException if
        // settings doesn't implement it.
        val settings = BriaGraph.settings as ISettingsReader<ESetting>
        val provisioning = BriaGraph.provisioning
        val phoneCtrl = BriaGraph.phoneCtrl
        return ActivityResolver(settings, provisioning, phoneCtrl)
    }
