/*
 * Publishes typing state per conversation. Each setIsComposing emits the given state at once, and
 * a true state also arms a 20-second timer that emits false unless another call for that
 * conversation comes first. Each conversation gets one Holder that owns its pending timer.
 */
package com.lanvino.common.controller.im

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class IsComposingSource {

    companion object {
        private const val TAG = "IsComposingSource"
    }

    private val holders = mutableMapOf<Long, Holder>()
    /**
     * Serialized because events come both from callers and from the timer on the computation
     * scheduler.
     */
    internal val subject: Subject<Event> = PublishSubject.create<Event>().toSerialized()
    val observable: Observable<Event> = subject

    fun setIsComposing(conversationId: Long, isComposing: Boolean) {
        val holder =
            holders[conversationId]
                ?: Holder().also {
                    holders[conversationId] = it
                }

        holder.setIsComposing(conversationId, isComposing)
        subject.onNext(Event(conversationId, isComposing))
    }

    inner class Holder {
        private var delayedTypingDisposable: Disposable? = null

        fun setIsComposing(conversationId: Long, isComposing: Boolean) {
            // Any call cancels the pending timer first. Example: true at 0 s and again at 15 s
            // give a single false at 35 s. True followed by false gives that false at once and
            // none later.
            delayedTypingDisposable?.dispose()
            if (isComposing) {
                // stop the composing state if no new update arrives in time
                delayedTypingDisposable =
                    Observable.timer(20, TimeUnit.SECONDS, Schedulers.computation())
                        .subscribe(
                            { subject.onNext(Event(conversationId, false)) },
                            { }
                        )
            }
        }
    }

    data class Event(val conversationId: Long, val isComposing: Boolean)
}
