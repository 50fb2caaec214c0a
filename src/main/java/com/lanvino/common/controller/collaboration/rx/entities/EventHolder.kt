package com.lanvino.common.controller.collaboration.rx.entities

/**
 * An answer of the conference service with the account and conference it came for, so a chain can
 * release the account when it is done with [data]. [conferenceId] is [NO_CONFERENCE] for answers
 * about the account rather than one conference. [copy] may change the kind of data carried.
 */
class EventHolder<T>(
        val accountId: Int,
        val conferenceId: Int = NO_CONFERENCE,
        val data: T
) {
    fun <R> copy(accountId: Int = this.accountId, conferenceId: Int = this.conferenceId, data: R): EventHolder<R> =
            EventHolder(accountId, conferenceId, data)

    override fun equals(other: Any?): Boolean =
            other is EventHolder<*> && other.accountId == accountId && other.conferenceId == conferenceId && other.data == data

    override fun hashCode(): Int = (accountId * 31 + conferenceId) * 31 + (data?.hashCode() ?: 0)

    override fun toString(): String = "EventHolder(account=$accountId, conference=$conferenceId, data=$data)"

    companion object {
        const val NO_CONFERENCE = -1
    }
}
