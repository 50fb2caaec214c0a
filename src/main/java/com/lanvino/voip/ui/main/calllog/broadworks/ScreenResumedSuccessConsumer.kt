package com.lanvino.voip.ui.main.calllog.broadworks

import io.reactivex.functions.Consumer

// The result of storing the entity is not needed.
internal object ScreenResumedSuccessConsumer : Consumer<Any?> {
    /**
     * Any emitted value, including null, is ignored.
     */
    override fun accept(t: Any?) {
    }
}
