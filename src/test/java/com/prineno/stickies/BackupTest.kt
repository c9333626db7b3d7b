/*
 * Checks the backup of the notes database to Notepad/noteit on external storage, which is written
 * when the main screen is destroyed. Each test fakes mounted storage. Only the first grants the
 * storage permissions, so the second sees the screen still unregister its receiver and clear the
 * DBManager singleton without writing a file.
 */
package com.prineno.stickies

import android.Manifest
import android.os.Environment
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.AppTestSupport.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Leaving the main screen backs the notes up; a fresh install restores them. */
class BackupTest : AppTest() {

    /**
     * Runs a whole main-screen lifetime, then waits for the background threads it leaves, so the
     * backup file is complete before it is read.
     */
    private fun leaveMain() {
        openMain().pause().stop().destroy()
        settle()
    }

    @Test
    fun leavingBacksUpOnceADayAndAFreshInstallRestores() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app as android.app.Application).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        addNote("keep me")
        leaveMain()
        val backup = File(Environment.getExternalStorageDirectory(), "Notepad/noteit")
        assertTrue(backup.exists())
        val firstCopy = backup.readBytes()

        addNote("later note")
        leaveMain()
        // The second leave on the same day writes nothing, so the file still holds only the first
        // note.
        assertTrue(firstCopy.contentEquals(backup.readBytes()))

        DBManager.getIntance(app).close()
        // Closing the instance and deleting its database stands for a fresh install. The next
        // instance restores from the backup, so only the note saved before the first leave comes
        // back.
        app.deleteDatabase(DBManager.DATABASE_NAME)
        DBManager.getIntance(app).flush()
        val restored = DBManager.getIntance(app)
        restored.loadSynchronous()
        assertEquals(listOf("keep me"), restored.mNotesList.map { it.mContent })
    }

    @Test
    fun leavingWithoutStoragePermissionReleasesTheScreenButMakesNoBackup() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        addNote("keep me")
        val main = openMain()
        val receiver = main.get().mBroadcastReceiver
        main.pause().stop().destroy()
        settle()
        assertTrue(shadowOf(app as android.app.Application).registeredReceivers.none { it.broadcastReceiver === receiver })
        assertNull(DBManager.mDBManager)
        assertFalse(File(Environment.getExternalStorageDirectory(), "Notepad/noteit").exists())
    }
}
