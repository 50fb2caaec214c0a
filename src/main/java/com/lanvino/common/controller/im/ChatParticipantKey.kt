package com.lanvino.common.controller.im

/**
 * Who a one-to-one chat is with: the common type of [SipChatParticipantKey],
 * [XmppChatParticipantKey] and [SmsApiChatParticipantKey], which are data classes, so keys compare
 * by value and serve as map keys. Buddies give theirs through getChatParticipantKey().
 */
abstract class ChatParticipantKey
