package com.lanvino.common.controller.coordinatedevents

/** Events a controller sends to the screen coordinator that currently listens. */
enum class CoordinatedEventType {
    /** A collaboration conference asks for its PIN. */
    COLLAB_PIN_REQUIRED,

    /** A Genband call asks the user to choose how to place it. */
    GENBAND_REQUEST_DIALOG
}
