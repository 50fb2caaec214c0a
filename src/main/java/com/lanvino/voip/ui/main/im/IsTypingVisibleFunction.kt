/*
 * RxJava Function mapping each IsComposingSource event to its isComposing flag, giving a Boolean
 * stream.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.IsComposingSource
import io.reactivex.functions.Function

private object IsTypingVisibleFunction : Function<IsComposingSource.Event, Boolean> {
    override fun apply(it: IsComposingSource.Event): Boolean {
        return it.isComposing
    }
}
