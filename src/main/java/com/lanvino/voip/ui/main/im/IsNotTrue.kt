/*
 * RxJava Function negating a Boolean, so each emitted flag is inverted.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Function

private object IsNotTrue : Function<Boolean, Boolean> {
    override fun apply(it: Boolean): Boolean {
        return !it
    }
}
