/*
 * Contract for sending a file to a buddy key and listing received files.
 */
package com.lanvino.common.controller.im.filetransfer

import java.io.File

interface IFileTransferApi {
    fun sendFile(buddyKey: String, file: File)
    val allIncomingFiles: List<File>
}
