package com.lanvino.common.controller.im.chatroom

// The room handler and its runnables under the names the other files of this package use for them.

/** ChatRoomApiImpl builds its SDK room handler under this name. */
internal typealias MultiUserChatHandler = ChatRoomApiImplHandler

internal typealias ChatRoomApiImplHandlerOnMultiUserChatRoomStateChanged = ChatRoomStateChangedRunnable

internal typealias ChatRoomApiImplHandlerOnParticipantSelfUpdated = ParticipantSelfUpdatedRunnable
