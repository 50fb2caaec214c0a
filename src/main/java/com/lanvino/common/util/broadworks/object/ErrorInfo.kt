package com.lanvino.common.util.broadworks.`object`

/** The Xsi error answer (`<ErrorInfo>`): a localized summary, its English text and the error code. */
data class ErrorInfo(var summary: String = "", var summaryEnglish: String = "", var errorCode: String = "") {
    override fun toString() = "ErrorInfo(code=$errorCode, $summaryEnglish)"
}
