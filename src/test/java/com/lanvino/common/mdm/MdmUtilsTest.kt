/*
 * Checks that MdmUtils.wipeAllData removes an app database and the files under filesDir, including
 * a nested file and the directory that held it.
 */
package com.lanvino.common.mdm

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MdmUtilsTest {

    @Test
    fun wipeRemovesDatabasesAndFiles() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Opening creates the database file so databaseList reports it, and closing releases it
        // before the wipe runs.
        context.openOrCreateDatabase("x.db", Context.MODE_PRIVATE, null).close()
        val file = File(context.filesDir, "dir/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }

        MdmUtils.wipeAllData(context)

        assertEquals(0, context.databaseList().count { it == "x.db" })
        assertFalse(file.exists())
        assertFalse(File(context.filesDir, "dir").exists())
    }
}
