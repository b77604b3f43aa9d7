package br.com.aldetra.tv.database

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: the app's own start opens aldetra.db and writes to it in the background,
// which can hold a lock while this test rewrites the file (SQLITE_BUSY).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseMigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Turns a fresh version 3 file into the given older version: without the My TV tables (before
    // 3) and without channel_customizations.hidden (before 2), holding one customization row. The
    // change goes through the creating instance's own connection, so no second connection (with its
    // own journal mode) ever overlaps it, and the file is closed before the migrating instance opens.
    private fun olderDatabase(version: Int) {
        val created = AppDatabase.create(context)
        created.openHelper.writableDatabase.let { db ->
            db.execSQL("INSERT INTO channel_customizations (profileId, logicalChannelId, customName, hidden) VALUES ('p', 's1:globo', 'Globo SP', 1)")
            db.execSQL("DROP TABLE my_tv_sources")
            db.execSQL("DROP TABLE my_tv_channels")
            if (version == 1) db.execSQL("ALTER TABLE channel_customizations DROP COLUMN hidden")
            db.version = version
        }
        created.close()
    }

    private fun openMigratedAndCheck(version: Int) = runBlocking {
        val db = AppDatabase.create(context)
        val live = db.liveDao()
        val kept = live.customization("p", "s1:globo")!!
        assertEquals("Globo SP", kept.customName)
        // Version 1 had no hidden column, so the migration's default shows; version 2 keeps its value.
        assertEquals(version == 2, kept.hidden)
        live.upsertMyTvChannels(listOf(MyTvChannelEntity("v1", "p", "s1", 0, 5, "globo", "Globo", null, 0)))
        assertEquals("Globo", live.myTvChannelById("v1")?.displayName)
        db.close()
    }

    @Test
    fun migratesFromVersion1() {
        olderDatabase(1)
        openMigratedAndCheck(1)
    }

    @Test
    fun migratesFromVersion2() {
        olderDatabase(2)
        openMigratedAndCheck(2)
    }
}
