package com.lanvino.common.util.contacts

/**
 * Outcome of checking a contact before it is saved: OK, or the first problem found, which the
 * edit screen turns into a message.
 */
enum class EValidationResult {
    OK,
    UnknownError,
    NoName,
    NoNickname,
    ExistingNickName,
    NoExtension,
    NoPhoneNumber,
    NoSoftphoneDomain,
    SoftphoneNotValid
}
