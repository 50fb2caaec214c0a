/*
 * Request codes for activity-result calls, grouped by screen or purpose; all nine values differ,
 * so one result handler can tell them apart.
 */
package com.lanvino.common.uiframework.activities

object StartActivityForResultRequestCode {
    const val REQ_CODE_DOZE_PERMISSION = 1

    const val DRAW_OVERLAYS_CALL_HEADS_SCREEN = 2
    const val DRAW_OVERLAYS_CALL_PREFERENCES_SCREEN = 3
    const val DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN = 4
    const val DRAW_OVERLAYS_CONTACT_LIST_PTT = 5

    const val GET_CONTACT_PHOTO_CROP = 0x45
    const val GET_CONTACT_PHOTO_GALLERY = 0xd2
    const val GET_CONTACT_PHOTO_CAMERA = 0xd3

    const val INTENT_CODE_VOICE_INPUT_IM = 0x20c
}
