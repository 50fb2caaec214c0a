/*
 * Creates a new RecyclerToolkit from graph settings on every call, without shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit

internal object RecyclerToolkitProvider : () -> RecyclerToolkit {

    override fun invoke() = RecyclerToolkit(BriaGraph.settings)
}
