/*
 * Exercises the call-log Room database in memory: LocalDbRepoImpl over its DAOs, plus the
 * soft-delete, hard-delete and sync DAOs directly, with entries owned by settings.owner unless a
 * test says otherwise. Queries run with blockingGet on the test thread, which
 * allowMainThreadQueries permits.
 */
package com.lanvino.common.controller.calllog.repository

import androidx.room.Room
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallLogDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(context)
    private val db = Room.inMemoryDatabaseBuilder(context, CallLogDatabase::class.java).allowMainThreadQueries().build()
    private val repo = LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, RxSettingsOwner(settings))

    @After
    fun close() = db.close()

    private fun entry(type: CallType, date: Long) =
        CallLogEntity(number = "bob", callType = type, date = date, provisioningUser = settings.owner, unread = true)

    @Test
    fun repositoryStoresAndReadsEntriesOfTheOwner() {
        val id = repo.put(entry(CallType.MISSED, 2_000)).blockingGet()
        repo.put(entry(CallType.OUTGOING, 1_000)).blockingGet()
        // A row of another provisioning user must stay out of the owner's lists and counts, so the
        // count below stays 2.
        db.callLogDao().put(CallLogEntity(number = "x", provisioningUser = "someone else")).blockingGet()

        assertEquals(CallType.MISSED, repo.get(id).blockingGet().callType)
        // Newest first: the missed entry dated 2000 comes before the outgoing one dated 1000.
        assertEquals(listOf(CallType.MISSED, CallType.OUTGOING), repo.getAll().blockingFirst().map { it.callType })
        // Only the unread missed entry counts; markAllRead below brings the count to zero.
        assertEquals(1, repo.getCountOfUnreadMissedCalls().blockingFirst())
        assertEquals(2, repo.getCount().blockingGet())

        repo.markAllRead().blockingAwait()
        assertEquals(0, repo.getCountOfUnreadMissedCalls().blockingFirst())
    }

    @Test
    fun softDeleteHidesEntryAndSyncRequestsFollowTheirEntry() {
        val id = db.callLogDao().put(entry(CallType.INCOMING, 1_000)).blockingGet()
        db.syncDao().put(SyncEntity(syncReqRefLogId = id, action = Action.MARK_AS_SEEN))

        // A soft delete hides the entry from getAll yet leaves its sync request readable by log id
        // and action.
        db.softDeleteDao().delete(id)
        assertTrue(db.callLogDao().getAll(settings.owner).blockingGet().isEmpty())
        assertEquals(Action.MARK_AS_SEEN, db.syncDao().getByActionAndLogIdBlocking(id, Action.MARK_AS_SEEN, settings.owner)
                .blockingGet()!!.item.action)

        db.hardDeleteDao().delete(id)
        // The hard delete also removes the sync request joined to the entry.
        assertTrue(db.syncDao().getAllJoinedItemsBy(settings.owner).blockingGet().isEmpty())
    }

    @Test
    fun trimKeepsTheNewestEntries() {
        (1..5).forEach { db.callLogDao().put(entry(CallType.INCOMING, it * 1_000L)).blockingGet() }
        // Of five entries dated 1000 to 5000, deleteRest with 2 keeps only the two newest, 5000
        // and 4000, in that order.
        db.hardDeleteDao().deleteRest(2, settings.owner)
        assertEquals(listOf(5_000L, 4_000L), db.callLogDao().getAll(settings.owner).blockingGet().map { it.date })
    }
}
