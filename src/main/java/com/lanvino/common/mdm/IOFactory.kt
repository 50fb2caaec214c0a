package com.lanvino.common.mdm

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Files as the build's storage gives them: on an MDM build they would live in the managed secure
 * container; here they are plain java.io files.
 */
interface IOFactory {
    fun newFile(path: String): File
    fun newFile(parent: File?, child: String): File
    fun newFile(parent: String?, child: String): File

    @Throws(FileNotFoundException::class)
    fun newFileInputStream(path: String): InputStream
}
