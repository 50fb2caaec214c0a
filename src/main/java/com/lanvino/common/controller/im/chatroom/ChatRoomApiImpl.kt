/*
 * Keeps XMPP multi-user chat rooms and group chats for connected accounts in step across three
 * stores: the SDK chat objects and their join states in ChatRoomCache, the room and message tables
 * in ChatRepoImpl, and each account's joined-room list in private storage via
 * JoinedRoomSyncApiImpl. When an account connects, its stored joined-room list is applied: rooms
 * already joined are updated in the database, the rest get a chat object and a room-info request,
 * and rooms missing from the list are marked offline. Room and group-chat creation create a chat
 * object, join it and request its configuration form, which fillOutMucConfigForm fills from the
 * stored room. Results come back through serialized Rx subjects, and the Single-returning calls
 * wait on them with timeouts. Most state changes are posted to imExecutorService, and the handler
 * built with this instance is exposed as chatHandler.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.GroupChat
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.controller.im.chatroom.joinedroom.PrivateStorageJoinedRoomsParser
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.ChatType.CHAT_ROOM
import com.lanvino.common.controller.im.roomdb.entities.ChatType.GROUPCHAT_COLLAB
import com.lanvino.common.controller.im.roomdb.entities.ChatType.PCR_GROUPCHAT
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState.READ
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.RoomConfigurationField
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * getString resolves a string resource id to text and is used only for the group-chat error
 * message; imExecutorService is the thread that most methods post their work to.
 */
class ChatRoomApiImpl(
		val chatApi: ChatApi,
		val chatRepo: ChatRepoImpl,
		private val accountController: IAccounts,
		internal val groupChat: GroupChat,
		private val getString: (Int) -> String,
		internal val isComposingSource: IsComposingSource,
		val imExecutorService: ScheduledExecutorService
	) {

	/**
	 * Holds each room's SDK chat object together with its cache state and, for rooms not yet
	 * stored, the unsaved ChatRoom; every create, join, send and delete flow reads it.
	 */
	internal val cache = ChatRoomCache()
	private val disposables = CompositeDisposable()
	/**
	 * Filled by sendMessage with the id returned by the SDK's sendMessage, so a later event
	 * carrying that id can be matched to the stored message.
	 */
	internal val sentMessages = mutableMapOf<Int, Message>() // messageId -> message
	internal val alreadySavedMessages = mutableListOf<String>()
	/**
	 * Accounts added by accountConnected and removed by accountDisconnected; a room's accountId is
	 * matched against getUserAtDomain here to find its SDK account.
	 */
	internal val activeAccounts = mutableSetOf<XmppAccount>()
	/**
	 * Each connected account has one sync API and one subscription; both are created in
	 * accountConnected and torn down in accountDisconnected.
	 */
	internal val joinedRoomSyncApis = mutableMapOf<XmppAccount, JoinedRoomSyncApiImpl>()
	internal val syncDisposables = mutableMapOf<XmppAccount, Disposable>()
	/**
	 * Keys are user@domain strings; this code only checks whether a key is present, and
	 * initCollabSync queues a collab chat until its account has an entry.
	 */
	internal val serviceForAccount = HashMap<String, String>()
	/**
	 * toSerialized lets events be pushed from several threads without overlapping onNext calls;
	 * createRoomSingle filters this stream by chat object.
	 */
	internal val errorEventObservable = PublishSubject.create<ChatRoomErrorEvent>().toSerialized()
	private val roomStateObservable = PublishSubject.create<ChatRoomStateEvent>().toSerialized()
	internal val roomListChangedObserver = PublishSubject.create<List<String>>().toSerialized()
	internal val joinedRoomsToSync = mutableListOf<JoinedRoomData>()
	/**
	 * Room Jid to integer affiliation key (for example Xmppmultiuserchat.Affiliation_Owner) to
	 * participants; it is read by the debounced pass in init.
	 */
	internal val mapOfParticipantsPerRoom = mutableMapOf<Jid, MutableMap<Int, MutableSet<Participant>>>()
	/**
	 * The emitted number is ignored; any emission only triggers the debounced participant pass in
	 * init.
	 */
	internal val participantChangedObservable = PublishSubject.create<Int>().toSerialized()
	/**
	 * startNewGroupChat waits on this subject for a saved room whose creationTime matches the one
	 * it set.
	 */
	internal val roomSavedSubject = PublishSubject.create<ChatRoom>().toSerialized()
	internal val typingParticipants = mutableMapOf<String, Boolean>()
	internal val pendingRoomSyncing = mutableMapOf<XmppAccount, MutableList<JoinedRoomData>>()
	val onErrorEventObservable: Subject<ChatRoomErrorEvent> = errorEventObservable
	/**
	 * The getter returns the subject itself, so callers can push events as well as subscribe.
	 */
	val onChatRoomStateObservable: Subject<ChatRoomStateEvent> get() = roomStateObservable
	val chatHandler: XmppMultiUserChatHandler get() = handler

	init {
		// For each newly added room, a local system message is inserted that records how the user
		// came into that room.
		disposables += chatRepo.onRoomAddedObservable
			.observeOn(Schedulers.from(imExecutorService))
			.subscribe({ list ->
				Log.d(TAG, "rooms created")
				list.forEach { room ->
					val cttm = System.currentTimeMillis()
					// The room's account has to be among the active accounts for its last-viewed
					// time to be read; otherwise unRead stays 0.
					val account = activeAccounts.firstOrNull { it.getUserAtDomain() == room.accountId }
					var unRead = 0
					if (account != null) {
						// A room joined before its last-viewed message counts as read, for example
						// joinTime 1000 against a last view at 2000 gives unRead 1.
						unRead = if (room.joinTime < (joinedRoomSyncApis[account]?.getLastViewedMessageTimeInMs(room.chatKey)
								?: 0L)) 1 else 0
					}
					// Rooms the user owns and collab rooms get no message; otherwise a message is
					// added only for a group chat created by someone else or for a non-public
					// room.
					if (room.isUserOwner || room.isCollab || !((room.isGroupChat && room.roomCreator != room.accountId) || !room.isPublicRoom)) {
						return@forEach
					}
					Log.d(TAG, "Local message added: ${room.name} public: ${room.isPublicRoom}")
					// Group chats get ADDED, other public rooms LOCAL_JOINED, and the rest
					// LOCAL_INVITED, each followed by the account id after a pipe.
					val chatText: String = if (room.isGroupChat) "ADDED|${room.accountId}"
					else if (room.isPublicRoom) "LOCAL_JOINED|${room.accountId}"
					else "LOCAL_INVITED|${room.accountId}"

					// Public rooms always get READ; for other rooms, unRead 0 gives
					// UNREAD_NOT_SWIPED and unRead 1 gives READ.
					val isFirstUnread = if (room.isPublicRoom) MessageReadState.READ
					else if (unRead == 0) MessageReadState.UNREAD_NOT_SWIPED else MessageReadState.READ

					val message = Message(0L,
						room.id,
						ChatType.typeFromInt(room.type.toInt()),
						20,
						room.joinTime,
						cttm,
						chatText,
						cttm.toString(),
						isFirstUnread)
					chatRepo.addMessage(message)
				}
			}, { Log.e(TAG, "Room added error", it) })

		// Ten triggers within half a second produce one pass, which starts after one second with
		// no new trigger.
		participantChangedObservable
			.debounce(1, TimeUnit.SECONDS, Schedulers.computation()) // Collects bursts of participant changes.
			.observeOn(Schedulers.from(imExecutorService))
			.subscribe({
				mapOfParticipantsPerRoom.forEach { (roomKey, participantPerType) ->
					val dbRoom = chatRepo.getChatRoomByJid(roomKey) ?: cache.getChatRoomCacheItem(roomKey)?.notSavedchatRoom
					if (dbRoom == null) {
						Log.w(TAG, "No chat room for $roomKey")
						return@forEach
					}
					// Only public rooms are updated in this pass; private rooms get their owners
					// directly in joinSyncedRooms.
					if (dbRoom.isPublicRoom) {
						// addAll only accumulates, so an owner seen once stays in the set until
						// the room object is replaced.
						dbRoom.owners.addAll(ParticipantsSet(participantPerType[3] ?: ParticipantsSet()))
						// The elvis operator binds more loosely than plus, so members becomes the
						// set under key 2 when it is present, and otherwise the union of the sets
						// under keys 4, 5, 0 and 1.
						dbRoom.members = ParticipantsSet(participantPerType[2]
								?: (participantPerType[4] ?: ParticipantsSet()) + (participantPerType[5] ?: ParticipantsSet()) + (participantPerType[0] ?: ParticipantsSet())
								+ (participantPerType[1] ?: ParticipantsSet()))
						chatRepo.updateChatRoom(dbRoom)
					}
				}
			}, { Log.e(TAG, "Participant change error", it) })
			.addTo(disposables)
		typingParticipants.clear()
	}

	/**
	 * It is initialized after the init block runs because it is declared after it; chatHandler
	 * reads this field.
	 */
	val handler: XmppMultiUserChatHandler = MultiUserChatHandler(this)

	/**
	 * Registers the account and starts reading its joined-room list from private storage; the
	 * result is applied on the executor.
	 */
	fun accountConnected(xmppAccount: XmppAccount) {
		imExecutorService.execute {
			Log.d(TAG, "accountConnected ${xmppAccount.getUserAtDomain()}")
			activeAccounts.add(xmppAccount)
			val joinedRoomSyncApiImpl = JoinedRoomSyncApiImpl(xmppAccount, disposables)
			joinedRoomSyncApis[xmppAccount] = joinedRoomSyncApiImpl
			// The subscription is stored so that accountDisconnected can cancel a sync that is
			// still pending.
			syncDisposables[xmppAccount] = joinedRoomSyncApiImpl.getAllJoinedRooms()
				.subscribeOn(Schedulers.from(imExecutorService))
				.subscribe({
					Log.d(TAG, "joined rooms received for ${xmppAccount.getUserAtDomain()}")
					// Joining and updating come first, so public rooms that are not on the server
					// are marked offline only after the stored list has been applied.
					applyServerData(it, xmppAccount)
					markPublicRoomsNotOnServerAsOffline(xmppAccount)
				}, {
					CrashInDebug.with(TAG, "Couldn't sync joined rooms", it)
				})
		}
	}

	/**
	 * Reverses accountConnected and drops the account's service entry, so isServiceAvailable and
	 * isGroupChatCapable return false for it afterwards.
	 */
	fun accountDisconnected(xmppAccount: XmppAccount) {
		imExecutorService.execute {
			Log.d(TAG, "accountDisconnected ${xmppAccount.getUserAtDomain()}")
			activeAccounts.remove(xmppAccount)
			joinedRoomSyncApis[xmppAccount]?.destroy()
			joinedRoomSyncApis.remove(xmppAccount)
			syncDisposables.remove(xmppAccount)?.dispose()
			serviceForAccount.remove(xmppAccount.getUserAtDomain())
		}
	}

	fun createRoomOnExecutor(chatRoom: ChatRoom) {
		imExecutorService.execute {
			createRoomSynchronously(chatRoom)
		}
	}

	/**
	 * Completes with whichever comes first: the repository reporting a room with the same name, an
	 * error event for the new chat object, or a 30-second timeout.
	 */
	fun createRoomSingle(chatRoom: ChatRoom): Single<CreateRoomResultPublic> {
		return Observable.just(0)
			.observeOn(Schedulers.from(imExecutorService))
			.map {
				createRoomSynchronously(chatRoom)
			}.switchMap {
				when (it) {
					is CreateRoomResultPrivate.Success -> {
						// Every room in each emitted list becomes a Success, and firstOrError
						// keeps only the first one, so an existing room with the same name would
						// also match.
						val created = chatRepo.getRoomsByNameFlowable(chatRoom.name)
							.onBackpressureLatest()
							.toObservable()
							.flatMapIterable { rooms -> rooms }
							.map<CreateRoomResultPublic> { room -> CreateRoomResultPublic.Success(room) }
						// The filter compares the event's chat with the object created by this
						// call, so errors from other rooms are ignored.
						val error = errorEventObservable
							.filter { event -> event.chat == it.xmppMultiUserChat }
							.map<CreateRoomResultPublic> { CreateRoomResultPublic.Error }
						val timeOut = Observable.timer(30, TimeUnit.SECONDS, Schedulers.computation())
							.map<CreateRoomResultPublic> { CreateRoomResultPublic.ErrorTimeout }
						// Emits Error at once when the synchronous step failed, before anything
						// was created.
						Observable.merge(created, error, timeOut)
					}
					is CreateRoomResultPrivate.Error -> Observable.just<CreateRoomResultPublic>(CreateRoomResultPublic.Error)
				}
			}
			.firstOrError()
	}

	/**
	 * Fails without side effects when the XMPP account is missing, not registered or has no SDK
	 * account; otherwise it joins a new chat and returns before the server confirms anything.
	 */
	private fun createRoomSynchronously(chatRoom: ChatRoom): CreateRoomResultPrivate {
		val account = accountController.accounts
			.filter { it.type == EAccountType.Xmpp }
			.firstOrNull { it.getUserAtDomain() == chatRoom.accountId }
		if (account == null) {
			Log.e(TAG, "Account not found for ${chatRoom.accountId}")
			return CreateRoomResultPrivate.Error
		}
		if (account.state != ERegistrationState.Registered) {
			Log.e(TAG, "Account not registered.")
			return CreateRoomResultPrivate.Error
		}
		val sdkXmppAccount = account.sdkXmppAccount
		if (sdkXmppAccount == null) {
			Log.e(TAG, "No SDK account.")
			return CreateRoomResultPrivate.Error
		}
		val xmppChat = XmppApiMultiUserChat.get(sdkXmppAccount).createChat("")

		// The nickname is the account's username, no password is used, and history is requested
		// since the room's last stored message.
		xmppChat.join(false, true, sdkXmppAccount.settings.username, "", getLastMessageDateString(chatRoom), ArrayList<Xmppmultiuserchat.XmppMultiUserChatInvitee>())
		Log.d(TAG, "requestConfigurations")
		xmppChat.requestConfigurations()

		// The room is cached with the chat object so that fillOutMucConfigForm can find the
		// unsaved room when the configuration form arrives.
		cache.add(xmppChat, chatRoom)
		cache.setState(xmppChat, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
		return CreateRoomResultPrivate.Success(xmppChat) // further step is listen the room creation in the room list.
	}

	/**
	 * Emits an empty Optional when the chat has to wait for the account's service; otherwise it
	 * emits the database id of the room.
	 */
	fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Optional<Long>> {
		return Single.fromCallable {
			val roomId = initCollabSync(chatKey, username, password, account)
			Optional.fromNullable(roomId)
		}.subscribeOn(Schedulers.from(imExecutorService))
	}

	private fun initCollabSync(roomId: Jid, username: String, password: String, account: XmppAccount): Long? {
		// Without a service entry the request is queued in the cache's collab waiting list, and
		// nothing is created or joined.
		if (serviceForAccount[account.getUserAtDomain()] == null) {
			cache.addToCollabWaitingList(CollabChatInfo(roomId, username, password, account))
			return null
		}
		val cachedChat = cache.getXmppChat(roomId)
		var dbChat = chatRepo.getChatRoomByJid(roomId)

		// A missing room is inserted first and its generated id read with a blocking call, so this
		// must not run on a thread that the insert itself needs.
		var chatId: Long = if (dbChat == null) {
			val room = ChatRoom(type = GROUPCHAT_COLLAB.typeId,
				chatKey = roomId,
				name = "Vccs Room",
				accountId = account.getUserAtDomain())
			val newId = chatRepo.addChatRoom(room).blockingGet()
			Log.d(TAG, "initCollabChat: dbChat is created $roomId")
			newId
		} else {
			dbChat.id
		}
		// A stored room that is already cached is returned as it is; a stored room with no cached
		// chat has its messages wiped so the full history fetched by the join below replaces them.
		if (dbChat != null) {
			if (cachedChat != null) {
				return chatId
			} else {
				// Without a cached chat the room db may lag behind,
				// so it is cleared completely in order to have all messages properly.
				deleteAllMessagesInRoom(roomId)
			}
		}
		if (cachedChat == null) {
			Log.d(TAG, "initCollabChat: cachedChat is NULL, creating new one... $roomId")
			val newChat = XmppApiMultiUserChat.get(account).createChat(roomId.userAtDomain)
			cache.addAsCollabChat(newChat, roomId)
			Log.d(TAG, "initCollabChat: cachedChat joining... $roomId")
			setChatRoomState(roomId, ChatRoomCacheState.JOINED_NOT_SYNCABLE)
			newChat.requestConfigurations()
			val history = ArrayList<Xmppmultiuserchat.XmppMultiUserChatHistoryItem>()
			val accountsFilter = AccountsFilter.FROM_SDK_XMPP_ACCOUNT(account)
			val accountObj = BriaGraph.accounts.getAccount(accountsFilter)
			// Temporary accounts join under their display name, all others under the given
			// username.
			val resource = if (accountObj != null && accountObj.isTemporary)
				accountObj.getStr(EAccountSetting.DisplayName)
			else
				username
			// since:0 asks for all history, which matches the wiped message table.
			newChat.join(false, true, resource, "", "since:0", history)
			Log.d(TAG, "initCollabChat: joined $roomId")
		} else {
			Log.d(TAG, "initCollabChat: cachedChat EXISTS $roomId")
		}
		return chatId
	}

	/**
	 * The cache is updated before subscribers are told, so a subscriber that reads the cache sees
	 * the new state.
	 */
	internal fun setChatRoomState(roomId: Jid, state: ChatRoomCacheState) {
		val event = ChatRoomStateEvent(roomId, state)
		cache.setState(event)
		Log.d(TAG, "Room $roomId state changed: ${state.name}")
		roomStateObservable.onNext(event)
	}

	/**
	 * The port is stripped from the buddy key's account part so it matches the user@domain keys of
	 * serviceForAccount.
	 */
	fun isGroupChatCapable(buddyKey: String): Boolean {
		val userAtDomainKey = ImpsUtils.removePortFromDomain(BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey))
		return serviceForAccount.containsKey(userAtDomainKey)
	}

	fun isChatRoomActive(chatKey: Jid) = cache.joined(chatKey)

	fun isServiceAvailable(userAtDomain: String) = serviceForAccount.containsKey(userAtDomain)

	fun isServiceAvailableForAnyAccount() = serviceForAccount.isNotEmpty()

	/**
	 * Only registered XMPP accounts count; otherwise null, and the getRoomInfo overloads then do
	 * nothing.
	 */
	private fun getXmppAccount(accId: String): XmppAccount? {
		return accountController.getAccounts(AccountsFilter.XMPP).find {
			accId == it.getUserAtDomain() && it.state == ERegistrationState.Registered
		}?.sdkXmppAccount
	}

	/**
	 * When dbMessage is given it is resent and updated in place; otherwise a new message is built
	 * and added. With isReadyToSend false the message is only stored.
	 */
	fun sendMessage(chatRoom: ChatRoom, message: String, isReadyToSend: Boolean = true, dbMessage: Message? = null) {
		imExecutorService.execute {
			Log.d(TAG, "sendMessage: isReadyToSend [$isReadyToSend] sending first time [${null == dbMessage}]  room [${chatRoom.name}]")
			val timeStampInMilliseconds = Date().time
			val chatType: ChatType = if (chatRoom.isCollab) GROUPCHAT_COLLAB
			else if (chatRoom.isGroupChat) PCR_GROUPCHAT else CHAT_ROOM
			val newMessage = dbMessage ?: Message(0L, chatRoom.id, chatType,
				1, timeStampInMilliseconds,
				timeStampInMilliseconds, message, timeStampInMilliseconds.toString(),
				MessageReadState.READ, chatRoom.chatKey.fullJid)
			if (isReadyToSend) {
				// The value stays -1 when the room has no cached chat object, so nothing is sent
				// and sentMessages is not touched.
				var messageId = -1
				cache.getXmppChat(chatRoom.chatKey)?.let {
					messageId = it.sendMessage(message, "")
				}
				if (messageId == -1) {
					Log.e(TAG, "sendMessage: Chat room not found in cache, message does not sent")
				} else {
					sentMessages[messageId] = newMessage
					Log.d(TAG, "sendMessage: Sent id [$messageId]")
				}
			}
			// The message is stored even when sending failed, so resendAllPendingMessages can pick
			// it up later if the repository reports it as pending.
			if (dbMessage == null) {
				chatRepo.addMessage(newMessage)
			} else {
				chatRepo.updateMessages(listOf(newMessage))
			}
		}
	}

	/**
	 * The order matters: rooms are joined or updated first, then unlisted rooms are marked
	 * offline, and then read marks are applied to messages already stored.
	 */
	internal fun applyServerData(activeJoinedRooms: List<JoinedRoomData>, xmppAccount: XmppAccount) {
		Log.d(TAG, "ApplyServerData rooms [${activeJoinedRooms.size}]")
		joinSyncedRooms(activeJoinedRooms, xmppAccount)
		leaveNonSyncedRooms(activeJoinedRooms)
		markMessagesRead(activeJoinedRooms)
	}

	/**
	 * Offline rooms are skipped; each pending message is passed back as dbMessage, so it is
	 * updated rather than added a second time.
	 */
	internal fun resendAllPendingMessages(chatRoom: ChatRoom) {
		Log.d(TAG, "resendAllPendingMessages [${chatRoom.name}]")
		if (!chatRoom.isOffline) {
			chatRepo.getMessagesForChatRoomWithPendingStatus(chatRoom.id)
				.forEach { message ->
					Log.d(TAG, "resendAllPendingMessages text '${message.text.first()}*' chatRoom [${chatRoom.name}]")
					sendMessage(chatRoom, message.text, true, message)
				}
		}
	}

	/**
	 ** Joins to rooms that are not in the joined room list, and update their info from sync data.
	 */
	private fun joinSyncedRooms(joinedRooms: List<JoinedRoomData>, account: XmppAccount) {
		// Both plain rooms and group chats are searched, so a synced group chat reuses its stored
		// record.
		val api = XmppApiMultiUserChat.get(account)
		val combined = mutableListOf<ChatRoom>()
		with(combined) {
			addAll(chatRepo.getAllChatRooms())
			addAll(chatRepo.getAllGroupChats())
		}
		val roomList = combined

		val allGroupChatKeys = roomList.map { it.chatKey }

		joinedRooms.forEach {
			Log.d(TAG, "joinSyncedRooms: Cached in sync: ${it.roomJid}")
			// A room that is both cached and joined needs only its database record refreshed; any
			// other room goes to the join preparation below.
			if (cache.getXmppChat(it.roomJid) != null && cache.joined(it.roomJid)) {
				val dbChatRoom: ChatRoom? = roomList.firstOrNull { room -> room.chatKey.userAtDomain == it.roomJid.userAtDomain }
				if (dbChatRoom == null) {
					Log.w(TAG, "Chat room not found for ${it.roomJid.userAtDomain}")
					return@forEach
				}
				// An empty roomCreator gives an empty owner set, which clears the owners of a
				// private room.
				val participantSetBasedOnSync =
					if (it.roomCreator.isNotEmpty()) {
						ParticipantsSet(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, account.getUserAtDomain(), it.roomCreator))
					} else {
						ParticipantsSet()
					}
				// Owners are compared through their string forms; sync times are in seconds and
				// are multiplied by 1000, so joinTime 1500 is stored as 1500000 ms.
				if (((dbChatRoom.owners.toString() != participantSetBasedOnSync.toString() && !dbChatRoom.isPublicRoom) ||
							dbChatRoom.joinTime != it.joinTime * 1000 ||
							(it.roomName.isNotEmpty() && dbChatRoom.name != it.roomName))) {
					if (!dbChatRoom.isPublicRoom) {
						dbChatRoom.owners = participantSetBasedOnSync
					}
					dbChatRoom.joinTime = 1000 * it.joinTime
					// modTime never moves backward: a stored modTime of 2000000 stays when the
					// join time is 1500000 ms.
					dbChatRoom.modTime = max(1000 * it.joinTime, dbChatRoom.modTime)
					if (it.roomName.isNotEmpty()) {
						dbChatRoom.name = it.roomName
					}
				}
				if (dbChatRoom.state != ChatRoomState.ACTIVE) {
					Log.d(TAG, "joinSyncedRooms: [${dbChatRoom.name}] ACTIVE")
					dbChatRoom.state = ChatRoomState.ACTIVE
				}
				val parseNotificationLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(it.notification)
				if (dbChatRoom.notificationsLevel != parseNotificationLevel) {
					dbChatRoom.notificationsLevel = parseNotificationLevel
				}
				// lastViewedMessage only moves forward here, while the join branch below
				// overwrites it.
				if (dbChatRoom.lastViewedMessage < 1000 * it.lastViewed) {
					dbChatRoom.lastViewedMessage = 1000 * it.lastViewed
				}
				chatRepo.updateChatRoom(dbChatRoom)
			} else {
				Log.d(TAG, "Joining room from sync: ${it.roomJid} join time: ${it.joinTime}")
				// A room with no stored record gets a new unsaved ChatRoom whose type follows
				// isGroupChat; a stored one is looked up again by its bare address.
				val syncedChat = if (!allGroupChatKeys.contains(it.roomJid)) {
					val typeId = if (it.isGroupChat) PCR_GROUPCHAT.typeId else CHAT_ROOM.typeId
					ChatRoom(type = typeId,
						chatKey = it.roomJid,
						accountId = api.account.getUserAtDomain(),
						joinTime = 1000 * it.joinTime,
						modTime = 1000 * it.joinTime,
						notificationsLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(it.notification))
				} else {
					roomList.first { room -> room.chatKey.userAtDomain == it.roomJid.userAtDomain }
				}
				// The creator of a private room is recorded as owner both on the room and in the
				// participant map, and the debounced pass is triggered.
				if (it.roomCreator.isNotEmpty() && !syncedChat.isPublicRoom) {
					val roomCreator = Participant(it.roomCreator, EAccountType.Xmpp, account.getUserAtDomain())
					mapOfParticipantsPerRoom.getOrPut(syncedChat.chatKey) { mutableMapOf() }
						.getOrPut(Xmppmultiuserchat.Affiliation_Owner) { ParticipantsSet() }
						.add(roomCreator)
					syncedChat.owners = ParticipantsSet(listOf(roomCreator))
					participantChangedObservable.onNext(1)
				}
				syncedChat.joinTime = 1000 * it.joinTime
				syncedChat.modTime = max(1000 * it.joinTime, syncedChat.modTime)
				// creationTime is filled from the join time only when it is unset and the user
				// owns the room.
				if (syncedChat.creationTime == 0L && syncedChat.isUserOwner) {
					syncedChat.creationTime = 1000 * it.joinTime
				}
				syncedChat.lastViewedMessage = 1000 * it.lastViewed
				if (it.roomName.isNotEmpty()) {
					syncedChat.name = it.roomName
				}
				val parseNotificationLevel = PrivateStorageJoinedRoomsParser.parseNotificationLevel(it.notification)
				if (syncedChat.notificationsLevel != parseNotificationLevel) {
					syncedChat.notificationsLevel = parseNotificationLevel
				}
				// The room is only prepared here: it gets a chat object and the
				// WAITING_TO_JOIN_FROM_SYNC state, its unsaved record is stored in the cache, its
				// participant sets are emptied and room info is requested; no join call is made in
				// this method.
				val h = cache.getOrCreateMultiUserChat(syncedChat.chatKey, api)
				setChatRoomState(syncedChat.chatKey, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
				cache.getChatRoomCacheItem(h)?.notSavedchatRoom = syncedChat
				mapOfParticipantsPerRoom.getOrPut(syncedChat.chatKey) { mutableMapOf() }.forEach { types ->
					types.value.clear()
				}
				participantChangedObservable.onNext(0)
				h.getRoomInfo()
				Log.d(TAG, "Planning to Join to room ${syncedChat.chatKey} with string: ${getLastMessageDateString(syncedChat)}")
			}
		}
	}

	/**
	 * Only plain rooms are checked; any whose bare address is missing from the synced list is
	 * marked OFFLINE in the database, and no leave is sent.
	 */
	private fun leaveNonSyncedRooms(syncedRooms: List<JoinedRoomData>) {
		chatRepo.getAllChatRooms()
			.forEach { room ->
				val containsRoom = syncedRooms.any { it.roomJid.userAtDomain == room.chatKey.userAtDomain }
				if (!containsRoom && room.state != ChatRoomState.OFFLINE) {
					room.state = ChatRoomState.OFFLINE
					chatRepo.updateChatRoom(room)
				}
			}
	}

	/**
	 * Removes the database record first and then the cache entry for the room key.
	 */
	private fun deleteRoomInRepository(chatRoom: ChatRoom) {
		Log.d(TAG, "deleteRoomInRepository: [${chatRoom.name}] ${chatRoom.chatKey}")
		chatRepo.deleteChatRoom(chatRoom)
		cache.deleteChatRoom(chatRoom.chatKey)
	}

	/**
	 * A public room absent from the server room list goes offline and is also removed from the
	 * stored joined-room list; a missing sync API for the account is reported through
	 * CrashInDebug.
	 */
	internal fun markPublicRoomsNotOnServerAsOffline(sdkAccount: XmppAccount) {
		chatRepo.getAllChatRooms().forEach { room ->
			if (room.isPublicRoom && !chatRepo.serverRoomsRepo.has(room.chatKey) && room.state != ChatRoomState.OFFLINE) {
				Log.d(TAG, "markPublicRoomsNotOnServerAsOffline: [${room.name}] goes OFFLINE")
				room.state = ChatRoomState.OFFLINE
				chatRepo.updateChatRoom(room)
				joinedRoomSyncApis[sdkAccount]?.let {
					Log.d(TAG, "Room not on server, removing from sync: ${room.name}, ${room.chatKey}")
					it.removeJoinedRoom(JoinedRoomData(room.chatKey))
				} ?: CrashInDebug.with(TAG, "No joinedRoomSyncApiImpl for ${sdkAccount.handle()}")
			}
		}
	}

	/**
	 * Does nothing when the room has no cached chat object.
	 */
	fun inviteMembers(chatRoom: ChatRoom) {
		imExecutorService.execute {
			cache.getXmppChat(chatRoom.chatKey)?.let {
				inviteUninvited(chatRoom, it)
			}
		}
	}

	/**
	 * The database update runs first; only after it completes, on the executor, are the
	 * configuration form requested again and the topic pushed.
	 */
	fun updateRoomDetails(chatRoom: ChatRoom): Completable {
		return chatRepo.updateChatRoomCompletable(chatRoom)
			.andThen(Completable.fromRunnable {
				cache.getXmppChat(chatRoom.chatKey)?.let {
					it.requestConfigurations()
					updateTopic(chatRoom.topic, it)
				}
			}.subscribeOn(Schedulers.from(imExecutorService)))
	}

	private fun updateTopic(topic: String, chat: XmppMultiUserChat) {
		if (topic.isEmpty()) {
			// An empty topic is sent as a single space rather than an empty subject.
			chat.changeSubject(" ")
		} else {
			chat.changeSubject(topic)
		}
	}

	/**
	 * Builds the history request from the last message's modification time in seconds: 1234567 ms
	 * gives since:1234, and a room with no messages gives since:0.
	 */
	internal fun getLastMessageDateString(chatRoom: ChatRoom): String {
		val lastMessage = chatRepo.getLastMessageForChatRoom(chatRoom.id)
		val dateForRequest = (lastMessage?.modificationTime ?: 0L) / 1000
		return "since:" + dateForRequest
	}

	/**
	 * Setting the affiliation to None takes the user out of the room's affiliation list; it does
	 * nothing but log when the room has no cached chat.
	 */
	fun removeMember(chatRoom: ChatRoom, jid: BareJid) {
		Log.d(TAG, "removeMember: $jid")
		imExecutorService.execute {
			cache.getXmppChat(chatRoom.chatKey)?.let {
				it.changeJidAffiliation(jid.rawValue, Xmppmultiuserchat.Affiliation_None, "removeMember")
			} ?: Log.w(TAG, "Chat object not found for ${chatRoom.chatKey}")
		}
	}

	fun clearCacheForAccount(account: XmppAccount) {
		Log.d(TAG, "ClearCacheForAccount ${account.getUserAtDomain()}")
		cache.clearCacheForAccount(account)
	}

	/**
	 * Reuses the cached chat object for the key, or creates one, before asking the server for room
	 * info.
	 */
	fun getRoomInfo(api: XmppApiMultiUserChat, chatKey: Jid) {
		Log.d(TAG, "getRoomInfo: " + chatKey + " ")
		cache.getOrCreateMultiUserChat(chatKey, api).getRoomInfo()
	}

	fun getRoomInfo(localRoomInfo: LocalRoomInfo) {
		getRoomInfo(localRoomInfo.accId, localRoomInfo.jid)
	}

	fun getRoomInfo(accId: String, jid: Jid) {
		getXmppAccount(accId)?.let { account ->
			XmppApiMultiUserChat.get(account)?.let { api ->
				getRoomInfo(api, jid)
			}
		}
	}

	/**
	 * Returns true as soon as a cached chat exists; the list requests themselves run later on the
	 * executor.
	 */
	fun requestMembersList(chatRoom: ChatRoom): Boolean {
		cache.getXmppChat(chatRoom.chatKey)?.let {
			requestMemberList(it, chatRoom.chatKey)
			return true
		}
		return false
	}

	/**
	 * Only the admin and member lists are requested; owners are not requested here.
	 */
	internal fun requestMemberList(chat: XmppMultiUserChat, chatKey: Jid) {
		imExecutorService.execute {
			Log.d(TAG, "requestMemberList ${chatKey.userAtDomain} in cache: ${cache.getChatKeyByChat(chat)}")
			chat.requestList(Xmppmultiuserchat.Affiliation_Admin)
			chat.requestList(Xmppmultiuserchat.Affiliation_Member)
		}
	}

	/**
	 * Each entry becomes an unsaved public room with the current time as its creation and
	 * modification time; like sync, it only gets a chat object, the WAITING_TO_JOIN state and a
	 * room-info request, and it is not stored in the database here.
	 */
	fun joinRooms(roomsJid: Collection<LocalRoomInfo>, account: XmppAccount) {
		imExecutorService.execute {
			val api = XmppApiMultiUserChat.get(account)
			val now = System.currentTimeMillis()
			roomsJid.forEach { info ->
				val room = ChatRoom(type = CHAT_ROOM.typeId,
					chatKey = info.jid,
					name = info.name,
					accountId = account.getUserAtDomain(),
					isPublicRoom = true,
					creationTime = now,
					modTime = now)
				val roomChat = cache.getOrCreateMultiUserChat(room.chatKey, api)
				setChatRoomState(room.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)
				cache.getChatRoomCacheItem(roomChat)?.notSavedchatRoom = room
				roomChat.getRoomInfo()
				Log.d(TAG, "Planning to Join to room ${room.chatKey} with string: ${getLastMessageDateString(room)}")
			}
		}
	}

	/**
	 * Joins a stored room again (after its account reconnected), asking for the history since the
	 * room's last message. A room that is not stored, already joined, or whose account is not
	 * connected is left alone.
	 */
	fun rejoinRoomByJid(jid: Jid) {
		imExecutorService.execute {
			val room = chatRepo.getChatRoomByJid(jid) ?: return@execute
			val account = activeAccounts.firstOrNull { it.getUserAtDomain() == room.accountId } ?: return@execute
			if (cache.joined(jid)) return@execute
			val chat = cache.getOrCreateMultiUserChat(room.chatKey, XmppApiMultiUserChat.get(account))
			setChatRoomState(room.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)
			Log.d(TAG, "Rejoining room ${room.chatKey}")
			// The stored room password is used, and history is requested since the room's last
			// stored message so that messages are not fetched again.
			chat.join(false, true, account.settings.username, room.password.plainPassword, getLastMessageDateString(room), ArrayList<Xmppmultiuserchat.XmppMultiUserChatInvitee>())
		}
	}

	fun deleteRoomAsync(chatRoom: ChatRoom) {
		imExecutorService.execute {
			deleteRoomSync(chatRoom)
		}
	}

	fun deleteRoomCompletable(chatRoom: ChatRoom): Completable {
		return Completable.fromRunnable {
			deleteRoomSync(chatRoom)
		}.subscribeOn(Schedulers.from(imExecutorService))
	}

	/**
	 * An owner destroys the room on the server, while any other user first drops their own
	 * affiliation and then leaves. The database record is deleted even when the room has no cached
	 * chat object.
	 */
	fun deleteRoomSync(chatRoom: ChatRoom) {
		cache.getXmppChat(chatRoom.chatKey)?.let {
			if (chatRoom.isUserOwner) {
				it.destroy("deleteRoom", "", "")
			} else {
				it.changeJidAffiliation(it.api.account.getUserAtDomain(), Xmppmultiuserchat.Affiliation_None, "")
				it.leave("deleteRoom")
			}
			cache.remove(it)
			// The room is also removed from the account's stored joined-room list, so the next
			// sync does not join it again.
			joinedRoomSyncApis[it.api.account]?.removeJoinedRoom(JoinedRoomData(roomJid = chatRoom.chatKey))
		}
		deleteRoomInRepository(chatRoom)
	}

	/**
	 * The collab room record is kept and only its messages are deleted; the chat is left and
	 * removed from the cache first when one exists.
	 */
	fun deleteCollabChatRoom(jid: Jid) {
		imExecutorService.execute {
			cache.getXmppChat(jid)?.let {
				it.leave("deleteCollabChatRoom")
				cache.remove(it)
			}
			deleteAllMessagesInRoom(jid)
		}
	}

	/**
	 * Loads all of the room's messages with a blocking call before deleting them.
	 */
	private fun deleteAllMessagesInRoom(jid: Jid) {
		chatRepo.getChatRoomByJid(jid)?.let { room ->
			val messages = chatRepo.getAllMessagesForChat(room.id).blockingGet()
			chatRepo.deleteMessages(messages)
			Log.d(TAG, "deleteAllMessagesInRoom: ${messages.size} messages are deleted!")
		}
	}

	/**
	 * When typing, the idle interval comes from ChatApi; when not typing, 1 is passed in its
	 * place.
	 */
	fun setComposingMessage(chatKey: Jid, isTyping: Boolean) {
		cache.getXmppChat(chatKey)?.let {
			Log.d(TAG, "setComposingMessage: ChatRoomKey [$chatKey] isTyping [$isTyping]")
			it.setIsComposingMessage(ChatApi.COMPOSING_REFRESH_INTERVAL, if (isTyping) ChatApi.COMPOSING_IDLE_INTERVAL else 1)
		}
	}

	fun updateRoomList() {
		imExecutorService.execute {
			activeAccounts.forEach { account ->
				XmppApiMultiUserChat.get(account)?.getRoomList()
			}
		}
	}

	/**
	 * Runs on the caller's thread and refreshes every account's sync API.
	 */
	fun updateJoinedRooms() {
		joinedRoomSyncApis.values.forEach {
			it.fetchAndUpdate()
		}
	}

	/**
	 * For each synced room, the stored message with the last-viewed external id sets the cut-off;
	 * rooms whose message is not stored are skipped.
	 */
	private fun markMessagesRead(activeJoinedRoom: List<JoinedRoomData>) {
		activeJoinedRoom.forEach {
			chatRepo.getMessageByExternalId(it.lastViewedMsgId)?.let { message ->
				markMessagesReadUpToTimeForChatRoom(message.chatId, message.creationTime)
			}
		}
	}

	/**
	 * Marks unread messages at or before the given time as read: with time 500, unread messages at
	 * 400 and 500 become READ and one at 600 stays unread.
	 */
	internal fun markMessagesReadUpToTimeForChatRoom(chatId: Long, time: Long) {
		val messages = chatRepo.getUnreadMessagesForChatRoom(chatId).blockingGet().filter { it.creationTime <= time }
		messages.forEach { message -> message.readState = READ }
		chatRepo.markRead(messages)
	}

	/**
	 * Plain rooms invite only participants who are not yet members; group chats make every invited
	 * participant a member and then set the user's own account to member too. Other types are not
	 * touched.
	 */
	internal fun inviteToNewRoom(chatRoom: ChatRoom, chat: XmppMultiUserChat) {
		if (chatRoom.type == CHAT_ROOM.typeId) {
			inviteUninvited(chatRoom, chat)
		} else if (chatRoom.type == PCR_GROUPCHAT.typeId) {
			chatRoom.invited.forEach {
				Log.d(TAG, "Adding  ${it.remoteAddress} as member to group chat ${chatRoom.chatKey}")
				chat.changeJidAffiliation(it.remoteAddress, Xmppmultiuserchat.Affiliation_Member, "")
			}
			chatRoom.invited.clear()
			val ownAccountId = chatRoom.accountId
			Log.d(TAG, "Change own ($ownAccountId) affiliation to member.")
			chat.changeJidAffiliation(ownAccountId, Xmppmultiuserchat.Affiliation_Member, "")
		}
	}

	/**
	 * In private rooms, group-chat invitees become members and other rooms' invitees become
	 * owners; in public rooms each invitee is sent the room's invite link as a one-to-one XMPP
	 * message.
	 */
	private fun inviteUninvited(chatRoom: ChatRoom, chat: XmppMultiUserChat) {
		for (participant in chatRoom.invited) {
			if (!chatRoom.members.containsRemoteAddress(participant.remoteAddress)) {
				if (!chatRoom.isPublicRoom) {
					if (chatRoom.type == ChatType.PCR_GROUPCHAT.typeId) {
						Log.d(TAG, "Inviting as member ${participant.remoteAddress}")
						chat.changeJidAffiliation(participant.remoteAddress, Xmppmultiuserchat.Affiliation_Member, "")
					} else {
						Log.d(TAG, "Inviting as owner ${participant.remoteAddress}")
						chat.changeJidAffiliation(participant.remoteAddress, Xmppmultiuserchat.Affiliation_Owner, "")
					}
				} else {
					chatApi.sendMessage(ParticipantsSet(setOf(participant)), chatRoom.getChatRoomInviteLink(), ChatType.XMPP, "")
				}
				Log.d(TAG, "inviting ${participant.remoteAddress}")
			}
		}
		// The invited list is cleared afterwards, so calling this a second time sends nothing new.
		chatRoom.invited.clear()
	}

	/**
	 * The invite is sent before the room type is checked; only private rooms then get an
	 * affiliation, member for group chats and owner otherwise.
	 */
	fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy) {
		Log.d(TAG, "reInviteToPrivateRoom $chatRoomId, ${buddy.imAddress}")
		imExecutorService.execute {
			chatRepo.getChatRoom(chatRoomId)?.let { chatRoom ->
				cache.getXmppChat(chatRoom.chatKey)?.let {
					Log.d(TAG, "inviting as owner ${buddy.imAddress}")
					it.invite(buddy.imAddress, "")
					if (!chatRoom.isPublicRoom) {
						val affiliationLevel = if (chatRoom.type == ChatType.PCR_GROUPCHAT.typeId) Xmppmultiuserchat.Affiliation_Member else Xmppmultiuserchat.Affiliation_Owner
						it.changeJidAffiliation(buddy.imAddress, affiliationLevel, "")
					} else {
						CrashInDebug.with(TAG, "Reinvite is only for private rooms.")
					}
				}
			}
		}
	}

	/**
	 * Runs on the caller's thread and needs the room's account to have a sync API; it writes the
	 * room's notification level as a string into the stored joined-room entry.
	 */
	fun updateNotificationInPrivateData(chatRoom: ChatRoom) {
		val apiImpl = joinedRoomSyncApis.entries.firstOrNull { it.key.getUserAtDomain() == chatRoom.accountId }

		if (apiImpl == null) {
			CrashInDebug.with(TAG, "Entry not found for ${chatRoom.accountId}")
			return
		}
		apiImpl.value.updateField(Pair(chatRoom.chatKey, Pair(JoinRoomStorageField.NOTIFICATION, PrivateStorageJoinedRoomsParser.notificationLevelToString(chatRoom.notificationsLevel))))
	}

	/**
	 * The account is taken from the first participant's account and buddy-key type; an empty set
	 * gives null.
	 */
	private fun getAccountFromParticipantSet(participants: ParticipantsSet): Account? {
		val firstParticipant = participants.first ?: return null
		return accountController.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(firstParticipant.account,
			BuddyKeyUtils.getAccountTypeFromBuddyKey(firstParticipant.key)))
	}

	/**
	 * Returns an existing group chat with the same participants when one exists; otherwise it
	 * starts a new one.
	 */
	fun createGroupChat(buddyList: List<String>): Single<StartNewGroupChatResult> {
		val participants = ParticipantsSet().apply { buddyList.forEach { add(Participant(it)) } }
		val ownerAccount: Account? = getAccountFromParticipantSet(participants)
		if (ownerAccount == null) {
			return Single.just(StartNewGroupChatResult.Error(getString(com.lanvino.common.R.string.tNoAccountActive)))
		}

		val room = chatRepo.getAllGroupChats().firstOrNull { room ->
			groupChat.doParticipantsMatch(room, participants)
		}
		if (room != null) {
			return Single.just(StartNewGroupChatResult.Success(room))
		} else {
			return startNewGroupChat(participants, ownerAccount)
		}
	}

	/**
	 * Builds an unsaved private, non-anonymous group chat owned by the account with the port
	 * removed, and passes the participants as invitees.
	 */
	fun startNewGroupChat(participants: ParticipantsSet, account: Account): Single<StartNewGroupChatResult> {

		val room = ChatRoom()
		room.type = PCR_GROUPCHAT.typeId
		room.accountId = ImpsUtils.removePortFromDomain(account.getUserAtDomain())
		room.invited = participants

		room.isPublicRoom = false
		val now = System.currentTimeMillis()
		room.creationTime = now
		room.joinTime = now
		room.modTime = now

		room.anonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS
		room.roomCreator = ImpsUtils.removePortFromDomain(account.getUserAtDomain())

		// The result matches a saved room by its creationTime, the value set above in
		// milliseconds, and falls back to Timeout after 10 seconds.
		val single = roomSavedSubject
			.filter { savedRoom -> savedRoom.creationTime == room.creationTime }
			.map<StartNewGroupChatResult> { savedRoom -> StartNewGroupChatResult.Success(savedRoom) }
			.timeout(10, TimeUnit.SECONDS, Schedulers.computation(),
				Observable.just(StartNewGroupChatResult.Timeout))
			.take(1)
			.singleOrError()

		// Creation is queued before the Single is returned; the Single listens to roomSavedSubject
		// only once it is subscribed.
		createRoomOnExecutor(room)

		return single
	}

	/**
	 * Each Jid becomes a member, and then the member lists are requested again.
	 */
	fun addParticipantsToGroupChat(chatRoom: ChatRoom, jids: Collection<BareJid>) {
		val cachedChat = cache.getXmppChat(chatRoom.chatKey)
		if (cachedChat == null) {
			CrashInDebug.with(TAG, "No chat object found for ${chatRoom.chatKey}.")
			return
		}
		jids.forEach { jid ->
			Log.d(TAG, "Inviting as member ${jid.rawValue}")
			cachedChat.changeJidAffiliation(jid.rawValue, Xmppmultiuserchat.Affiliation_Member, "")
		}
		requestMembersList(chatRoom)
	}

	val roomSavedObservable: Observable<ChatRoom> get() = roomSavedSubject.hide()

	/**
	 * Updates only rooms already in the server room list, and only when the creation date parses.
	 */
	internal fun updateLocalRoomInfo(jid: Jid, state: Xmppmultiuserchat.XmppMultiUserChatRoomState) {
		chatRepo.serverRoomsRepo.get(jid)?.run {
			val date = parseStringToDate(state.creation)
			if (date != null) {
				creationTime = date.time
				// A parsed creation time of zero removes the room from the server list instead of
				// storing its details.
				if (creationTime == 0L) {
					chatRepo.serverRoomsRepo.remove(jid)
				} else {
					description = state.description
					topic = state.subject
					hasInfo = true
					chatRepo.serverRoomsRepo.update(this)
				}
			}
		}
	}

	/**
	 * Fills the server's configuration form from the room's stored settings and submits it; it
	 * does nothing when the chat or its room cannot be found.
	 */
	internal fun fillOutMucConfigForm(chat: XmppMultiUserChat, evt: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
		val formFields = evt.xmppDataForm.fields
		Log.d(TAG, "fillOutMucConfigForm, h: ${chat.handle()}, form type: ${evt.xmppDataForm.type} , form title: ${evt.xmppDataForm.title}, " +
				"form instructions: ${evt.xmppDataForm.instructions.joinToString(", ")}," +
				" form field count: ${formFields.size}")
		val chatKey = cache.getChatKeyByChat(chat) ?: kotlin.run {
			Log.w(TAG, "Chat not found in cache.")
			return
		}
		// An InvalidJid key marks a room that has no valid address yet, so the unsaved room kept
		// in the cache is used instead of a database lookup.
		val chatRoom: ChatRoom? = if (chatKey is InvalidJid) {
			cache.getChatRoomCacheItem(chat)?.notSavedchatRoom
		} else {
			chatRepo.getChatRoomByJid(chatKey)
		}
		if (chatRoom == null) {
			Log.w(TAG, "Chat room not found.")
			return
		}
		formFields.forEach {
			val values = it.values
			val valuesStr = values.joinToString("||")
			Log.d(TAG, "label: ${it.label} ; name: ${it.name}; required: ${it.required}; type: ${it.type}; values:$valuesStr")
			// Fields are matched by name; an unknown optional field is left unchanged, while an
			// unknown required field is reported through CrashInDebug.
			val fieldType = RoomConfigurationField.values().find { f -> f.fieldName == it.name }
			if (null == fieldType) {
				Log.w(TAG, "Don't know how to fill ${it.name}.")
				if (it.required) {
					CrashInDebug.with(TAG, "Don't know how to fill ${it.name}.")
				}
				return@forEach
			}
			when (fieldType) {
				RoomConfigurationField.ROOM_NAME -> it.values = arrayOf(chatRoom.name)
				RoomConfigurationField.ROOM_DESC -> it.values = arrayOf(chatRoom.description)
				RoomConfigurationField.PERSISTENT_ROOM -> {
					// Rooms are persistent unless they are collab rooms or group chats.
					val value = if (!chatRoom.isCollab && chatRoom.type != PCR_GROUPCHAT.typeId) "1" else "0"
					it.values = arrayOf(value)
				}
				RoomConfigurationField.PUBLIC_ROOM -> {
					val value = if (!chatRoom.isCollab && chatRoom.isPublicRoom) "1" else "0"
					it.values = arrayOf(value)
				}
				RoomConfigurationField.MAX_HISTORY_FETCH -> it.values = arrayOf(300.toString())
				RoomConfigurationField.ALLOW_INVITES -> it.values = arrayOf("1")
				// Only non-collab private rooms are members-only; collab rooms are neither public
				// nor members-only.
				RoomConfigurationField.MEMBERS_ONLY -> {
					val value = if (!chatRoom.isCollab && !chatRoom.isPublicRoom) "1" else "0"
					it.values = arrayOf(value)
				}
				RoomConfigurationField.ANONIMITY -> it.values = arrayOf(getAnonymityValue(chatRoom.anonymousMode))
				RoomConfigurationField.WHOIS -> it.values = arrayOf(getWhoisValue(chatRoom.anonymousMode))
				RoomConfigurationField.CHANGE_SUBJECT -> it.values = arrayOf("1")
				else -> Unit
			}
		}
		// The same form object, with its values changed in place, is sent back to the server.
		chat.setConfigurations(evt.xmppDataForm)
	}

	/**
	 * Success carries the chat object, so createRoomSingle can match later error events to it.
	 */
	sealed class CreateRoomResultPrivate {
		class Success(val xmppMultiUserChat: XmppMultiUserChat) : CreateRoomResultPrivate()
		object Error : CreateRoomResultPrivate()
	}

	/**
	 * The outcome that createRoomSingle reports to callers; ErrorTimeout means no room or error
	 * arrived within 30 seconds.
	 */
	sealed class CreateRoomResultPublic {
		class Success(val chatRoom: ChatRoom) : CreateRoomResultPublic()
		object Error : CreateRoomResultPublic()
		object ErrorTimeout : CreateRoomResultPublic()
	}

	/**
	 * The outcome of createGroupChat and startNewGroupChat; Error carries the text shown to the
	 * user.
	 */
	sealed class StartNewGroupChatResult {
		object Timeout : StartNewGroupChatResult()
		class Error(val message: String) : StartNewGroupChatResult()
		class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
	}

	companion object {
		private const val TAG = "ChatRoomApi"

		/**
		 * A string ending in Z is parsed in the dashed form with a literal Z; any other string is
		 * parsed in the compact form. Both forms are read as GMT, and blank or unparsable input
		 * gives null.
		 */
		fun parseStringToDate(stringDate: String): Date? {
			if (stringDate.isBlank()) {
				return null
			}
			val formatter = if (stringDate.last() == 'Z')
				SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")
			else
				SimpleDateFormat("yyyyMMdd\'T\'HH:mm:ss")
			formatter.timeZone = TimeZone.getTimeZone("GMT")
			try {
				return formatter.parse(stringDate)
			} catch (e: Exception) {
				Log.e("ChatRoomApi", "String to Date parser:", e)
			}
			return null
		}
	}
}
