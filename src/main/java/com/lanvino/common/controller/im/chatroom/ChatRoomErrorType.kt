package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * Why the SDK refused a room action (onMultiUserChatError). Errors the SDK reports with a code that
 * has no entry of its own here become [OtherError].
 */
enum class ChatRoomErrorType {
    NoError,
    RoomNotFound,
    NotAMember,
    UserBanned,
    PasswordRequired,
    CreationRestricted,
    ReservedNicknameRequired,
    NicknameConflict,
    MaximumUsersReached,
    OtherError;

    companion object {
        /** Maps the SDK's error code (MultiUserChatErrorEvent.type) to its type. */
        @JvmStatic
        fun fromSdkValue(value: Int): ChatRoomErrorType = when (value) {
            0 -> NoError
            Xmppmultiuserchat.Error_RoomNotFound -> RoomNotFound
            Xmppmultiuserchat.Error_MembersOnly -> NotAMember
            Xmppmultiuserchat.Error_Banned -> UserBanned
            else -> OtherError
        }
    }
}
