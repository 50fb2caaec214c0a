package com.lanvino.common.debugging

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.util.Log
import java.io.File
import java.util.Properties

/**
 * Test accounts of the NCG lab for the developer quick-setup codes. Debug builds only: the
 * developer puts them in the app's files directory as ncg_accounts.properties, one line per
 * number, `<number>=<username>:<password>`. Release builds and unknown numbers get "".
 */
object NcgAccounts {
    private const val TAG = "NcgAccounts"
    private const val FILE_NAME = "ncg_accounts.properties"

    @JvmStatic
    fun getUsername(number: String?): String = entry(number)?.substringBefore(':').orEmpty()

    @JvmStatic
    fun getPassword(number: String?): String = entry(number)?.substringAfter(':', "").orEmpty()

    private fun entry(number: String?): String? {
        val config = ClientConfig.get()
        if (number.isNullOrEmpty() || !config.isDebugMode) return null
        val file = File(config.applicationContext?.filesDir ?: return null, FILE_NAME)
        if (!file.isFile) {
            Log.w(TAG, "No $FILE_NAME in the app's files directory")
            return null
        }
        val table = Properties()
        file.inputStream().use { table.load(it) }
        return table.getProperty(number.trim())
    }
}
