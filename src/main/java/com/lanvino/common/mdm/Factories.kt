package com.lanvino.common.mdm

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL

/**
 * Where files, databases and HTTP connections come from. This build has no MDM library, so they
 * are the plain Android ones: java.io files, the framework's SQLite and CpcHttpConnection.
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

    @JvmStatic
    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory
}
