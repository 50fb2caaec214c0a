/*
 * Bridges call-log remote-sync SDK callbacks into RxJava streams. Each overridden callback wraps
 * or converts its SDK event and pushes it into a private subject. The public Observables re-emit
 * those events on the scheduler passed in. The timestamp delta received in onTimestampDelta is
 * stored and subtracted from item clientTimestamps in later notification and fetch-range events,
 * so those events are corrected only once a delta has arrived. Conversation and message-count
 * callbacks do nothing.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.remotesync.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.ErrorEvent
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import com.lanvino.common.controller.remotesync.SetAccountsEvent
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.TimestampDeltaUpdate
import com.lanvino.common.controller.remotesync.UpdateItemsCompeteEvent
import com.lanvino.common.controller.settings.core.Settings
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject

class CallLogSyncHandler(
	private val settings: Settings,
	private val deviceHash: String,
	scheduler: Scheduler
) : SyncHandler() {
	/**
	 * Holds the last delta from onTimestampDelta and is zero until then, so earlier timestamps
	 * pass through unchanged. For example, with a delta of 500 a clientTimestamp of 10500 becomes
	 * 10000.
	 */
	var timestampDelta: Long = 0
		private set

	/**
	 * toSerialized lets SDK callbacks call onNext from different threads while each subscriber
	 * still receives one emission at a time.
	 */
	private val syncSubject = PublishSubject.create<CallLogItemUpdate>().toSerialized()
	private val updateItemSubject = PublishSubject.create<CallLogItemUpdate>().toSerialized()
	private val updateItemsSubject = PublishSubject.create<UpdateItemsCompeteEvent>().toSerialized()
	private val setAccountSubject = PublishSubject.create<SetAccountsEvent>().toSerialized()
	private val errorSubject = PublishSubject.create<ErrorEvent>().toSerialized()
	private val fetchRangeSubject = PublishSubject.create<FetchRangeCompleteEvent<CallLogEntity>>().toSerialized()
	private val connectionSubject = PublishSubject.create<ConnectionStateUpdate>().toSerialized()
	private val timestampDeltaSubject = PublishSubject.create<TimestampDeltaUpdate>()
	private val notifUpdateSubject = PublishSubject.create<CallLogEntity>().toSerialized()
	private val notifUpdatesSubject = PublishSubject.create<ItemsUpdatedEvent>().toSerialized()

	/**
	 * A PublishSubject emits only to current subscribers, so events fired before a subscription
	 * are not replayed. hide() stops callers from casting the stream back to the subject and
	 * pushing their own events.
	 */
	val syncItemCompleted: Observable<CallLogItemUpdate> = syncSubject.observeOn(scheduler).hide()
	val updateItemCompleted: Observable<CallLogItemUpdate> = updateItemSubject.observeOn(scheduler).hide()
	val updateItemsCompleted: Observable<UpdateItemsCompeteEvent> = updateItemsSubject.observeOn(scheduler).hide()
	val accountsSet: Observable<SetAccountsEvent> = setAccountSubject.observeOn(scheduler).hide()
	val fetchRangeCompleted: Observable<FetchRangeCompleteEvent<CallLogEntity>> = fetchRangeSubject.observeOn(scheduler).hide()
	val error: Observable<ErrorEvent> = errorSubject.observeOn(scheduler).hide()
	val notificationUpdate: Observable<CallLogEntity> = notifUpdateSubject.observeOn(scheduler).hide()
	val connection: Observable<ConnectionStateUpdate> = connectionSubject.observeOn(scheduler).hide()
	val notificationUpdates: Observable<ItemsUpdatedEvent> = notifUpdatesSubject.observeOn(scheduler).hide()

	override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) {
		// Emits one CallLogItemUpdate per item, and every item shares the event's revision and
		// request ID. An empty item list emits nothing.
		event.itemsList.map {
			CallLogItemUpdate(sync, it, event.revision, event.requestID)
		}.forEach {
			syncSubject.onNext(it)
		}
	}

	override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
		// The base handler processes the connection state before subscribers hear about it.
		super.onConnectionState(sync, event)
		connectionSubject.onNext(ConnectionStateUpdate(event))
	}

	override fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) {
		setAccountSubject.onNext(SetAccountsEvent(event))
	}

	override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) {
		updateItemsSubject.onNext(UpdateItemsCompeteEvent(event))
	}

	override fun onNotificationUpdate(sync: SipRemoteSync, event: RemoteSyncEvents.NotificationUpdateEvent) {
		event.itemsList.map {
			// Mutates the SDK item in place before conversion, shifting its time by the stored
			// delta.
			it.clientTimestamp -= timestampDelta
			it
		}.map {
			// Each entity carries the notification's revision.
			it.toCallLogEntity(sync, settings, deviceHash, event.revision)
		}.forEach {
			notifUpdateSubject.onNext(it)
		}
	}

	override fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) {
		updateItemSubject.onNext(CallLogItemUpdate(sync, event.delta, event.revision, event.requestID))
	}

	override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) {
		errorSubject.onNext(ErrorEvent(event))
	}

	override fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {
		// The field is assigned before emitting, so a subscriber that reads timestampDelta in
		// response already sees the new value.
		timestampDelta = event.timestampDelta
		timestampDeltaSubject.onNext(TimestampDeltaUpdate(event))
	}

	override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) {
		val evt = FetchRangeCompleteEvent(event.requestID,
				event.requestOffset,
				event.requestCount,
				event.itemsList.map {
					// Applies the same in-place delta correction as onNotificationUpdate.
					it.clientTimestamp -= timestampDelta
					it
				}
						.map { it.toCallLogEntity(sync, settings, deviceHash, 0L) })
		fetchRangeSubject.onNext(evt)
	}

	override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) {
		notifUpdatesSubject.onNext(ItemsUpdatedEvent(event))
	}

	/**
	 * Call-log sync has no use for conversation events, so this callback is empty.
	 */
	override fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) {

	}

	override fun onFetchConversationComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchConversationsCompleteEvent) {

	}

	override fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) {
	}
}
