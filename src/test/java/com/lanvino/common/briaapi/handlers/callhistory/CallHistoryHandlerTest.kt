package com.lanvino.common.briaapi.handlers.callhistory

import androidx.room.Room
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallHistoryHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(context)
    private val db = Room.inMemoryDatabaseBuilder(context, CallLogDatabase::class.java).allowMainThreadQueries().build()
    private val handler = CallHistoryHandler(object : EventHandler {
        override fun onNewEvent(event: ApiEvent) {}
    }, db.apiDao(), db.callLogDao(), settings, context)

    @After
    fun close() {
        handler.dispose()
        db.close()
    }

    private fun ask(entryType: String) = handler.routes.first { it.name == "/status/callHistory" }.handle(
        Request(Header(Header.Method.GET, "/status/callHistory"),
            Request.Body("<status><type>callHistory</type><count>5</count><entryType>$entryType</entryType></status>"))
    )

    @Test
    fun answersOnlyTheAskedKindOfTheOwnerAndRefusesUnknownKinds() {
        db.callLogDao().put(CallLogEntity(number = "alice", callType = CallType.MISSED, date = 2_000_000, provisioningUser = settings.owner)).blockingGet()
        db.callLogDao().put(CallLogEntity(number = "bob", callType = CallType.OUTGOING, date = 3_000_000, provisioningUser = settings.owner)).blockingGet()
        db.callLogDao().put(CallLogEntity(number = "carol", callType = CallType.MISSED, provisioningUser = "someone else")).blockingGet()

        val missed = ask("missed")
        assertEquals(Header.StatusCode.OK_200, missed.header.statusCode)
        val xml = missed.format()
        assertTrue(xml, xml.contains("<number>alice</number>") && xml.contains("<timeInitiated>2000</timeInitiated>"))
        assertFalse(xml, xml.contains("bob") || xml.contains("carol"))

        assertTrue(ask("all").format().let { it.indexOf("bob") in 0 until it.indexOf("alice") })
        assertEquals(Header.StatusCode.BAD_REQUEST_400, ask("sometimes").header.statusCode)
    }
}
