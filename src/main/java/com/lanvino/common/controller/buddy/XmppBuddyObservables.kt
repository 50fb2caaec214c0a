/*
 * Broadcasts each XmppBuddy passed to notifyNewBuddy to every current subscriber of observable.
 * The subject is serialized, so calls from several threads reach subscribers one at a time.
 */
package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object XmppBuddyObservables {
    private val publishSubject: Subject<XmppBuddy> = PublishSubject.create<XmppBuddy>().toSerialized()

    val observable: Subject<XmppBuddy>
        get() = publishSubject

    fun notifyNewBuddy(xmppBuddy: XmppBuddy) {
        publishSubject.onNext(xmppBuddy)
    }
}
