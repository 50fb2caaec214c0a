package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.javashims.JavaConsumer

// Adapts a Kotlin function to the JavaConsumer interface
class JavaConsumerAdapter(private val function: (Any?) -> Unit) : JavaConsumer<Any?> {
    /**
     * The value, including null, reaches the function unchanged.
     */
    override fun accept(o: Any?) {
        function.invoke(o)
    }
}
