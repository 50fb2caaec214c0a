package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** The [MessagePrefix] id in the high byte of the item's status; 0 for plain chat messages. */
fun MessageListItemData.getStatusPrefix(): Int = status and 0xFF00
