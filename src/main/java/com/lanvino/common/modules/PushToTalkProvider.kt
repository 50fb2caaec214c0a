/*
 * Creates a new PushToTalk from graph settings and networkModule on each call, with no shutdown
 * registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PushToTalk

internal object PushToTalkProvider : () -> PushToTalk {

    override fun invoke() = PushToTalk(BriaGraph.settings, BriaGraph.networkModule)
}
