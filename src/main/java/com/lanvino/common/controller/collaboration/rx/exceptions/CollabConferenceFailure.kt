package com.lanvino.common.controller.collaboration.rx.exceptions

/** The conference service refused a request; [failureReason] is its reason, as it gave it. */
class CollabConferenceFailure(val failureReason: String) : RuntimeException("Conference request failed: $failureReason")
