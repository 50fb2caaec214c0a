// Stand-in for the MDM library's file, database and HTTP factories, which are not part of this build:
// the plain Android and java.net ones.
package com.lanvino.common.mdm

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import com.lanvino.common.util.http.v2.CpcHttpConnection

/**
 * Where files and databases come from. This build has no MDM library, so they are the plain
 * Android ones: java.io files and the framework's SQLite.
 */
object Factories {

    private val ioFactory: IOFactory = object : IOFactory {
        override fun newFile(path: String): File = File(path)
        override fun newFile(parent: File?, child: String): File = File(parent, child)
        override fun newFile(parent: String?, child: String): File = File(parent, child)
        override fun newFileInputStream(path: String): InputStream = FileInputStream(path)
    }

    private val dbFactory: DBFactory = object : DBFactory {
        private val factory = FrameworkSQLiteOpenHelperFactory()
        override fun getSQLiteOpenHelperFactory(): SupportSQLiteOpenHelper.Factory = factory
    }

    @JvmStatic
    fun getIOFactory(): IOFactory = ioFactory

    @JvmStatic
    fun getDBFactory(): DBFactory = dbFactory

    private val httpClientFactory: HttpClientFactory = object : HttpClientFactory {
        override fun newHttpConnection(url: URL): CpcHttpConnection = CpcHttpConnection(url)
    }

    /** Plain java.net connections: this build has no MDM tunnel to route them through. */
    @JvmStatic
    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory
}
