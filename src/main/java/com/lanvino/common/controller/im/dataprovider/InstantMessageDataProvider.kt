package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * This pairs the message's chatId with its chatType to form the ChatId key.
 */
fun Message.getChatId(): ChatId = ChatId(chatId, chatType)
