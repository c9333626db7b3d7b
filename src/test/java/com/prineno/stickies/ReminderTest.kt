/*
 * Follows a reminder from start to finish. NewReminderActivity's sheet sets the time, the saved
 * note arms an AlarmManager alarm, and firing the alarm leads to ReminderService. The service
 * posts a notification under the note id and turns the reminder off. Robolectric runs neither the
 * alarms nor the started services, so the test fires the alarm's PendingIntent and starts the
 * service itself with startService. reminderWith stores notes that already have a reminder on, for
 * the stop test and the main-screen test.
 */
package com.prineno.stickies

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.launch
import com.prineno.stickies.AppTestSupport.launchNext
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.AppTestSupport.sheet
import com.prineno.stickies.AppTestSupport.waitFor
import com.prineno.stickies.activity.NewReminderActivity
import com.prineno.stickies.activity.NoteViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** A reminder set on a note fires a notification for it and then stands switched off. */
class ReminderTest : AppTest() {
    /**
     * A getter, so each use reads the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** Starts the service the way Android does for the intent ReminderReceiver started it with. */
    private fun startService(intent: Intent) = Robolectric.buildService(ReminderService::class.java, intent).create().startCommand(0, 1)

    /**
     * Stores a note with its reminder already on at the given epoch-millisecond time, without
     * opening any screen.
     */
    private fun reminderWith(content: String, time: Long): Note {
        val note = Note()
        note.mNoteId = 0
        note.mContent = content
        note.mReminderEnabled = 1
        note.mReminderTime = time
        DBManager.getIntance(app).addNote(note)
        return note
    }

    @Test
    fun reminderFiresANotificationThatOpensTheNoteAndSwitchesItOff() {
        val note = addNote("call the dentist")
        val viewer = launch(Intent(app, NoteViewActivity::class.java).putExtra("id", note.mNoteId)).get() as NoteViewActivity
        waitFor { viewer.mNote != null }
        idle()
        viewer.findViewById<View>(R.id.note_reminder).performClick()
        val picker = launchNext()!!.get() as NewReminderActivity
        val sheet = sheet(picker) as NewReminderActivity.ReminderDialog
        val timePassed = sheet.view!!.findViewById<View>(R.id.time_passed)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // A date of yesterday puts the set time in the past, which shows the time_passed warning.
        sheet.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        assertEquals(View.VISIBLE, timePassed.visibility)
        val inTwoMinutes = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        // Time and date both come from the same Calendar, so near midnight the date rolls to the
        // next day and stays two minutes ahead.
        sheet.onTimeSet(null, inTwoMinutes.get(Calendar.HOUR_OF_DAY), inTwoMinutes.get(Calendar.MINUTE))
        sheet.onDateSet(null, inTwoMinutes.get(Calendar.YEAR), inTwoMinutes.get(Calendar.MONTH), inTwoMinutes.get(Calendar.DAY_OF_MONTH))
        assertEquals(View.INVISIBLE, timePassed.visibility)
        // The switch must be on, or the saved reminder stays disabled and no alarm is armed.
        sheet.view!!.findViewById<android.widget.Switch>(R.id.enabled).isChecked = true
        sheet.view!!.findViewById<View>(R.id.save).performClick()
        shadowOf(viewer).receiveResult(Intent(app, NewReminderActivity::class.java), shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { DBManager.getIntance(app).findNote(note.mNoteId)!!.mReminderEnabled == 1 }

        // Saving armed an alarm, and it must lie in the future.
        val alarm = alarms.nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Sending the alarm's PendingIntent stands in for the alarm going off. After idle, the
        // service that the receiver started is taken from the started-services queue.
        alarm.operation!!.send()
        idle()
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(ReminderService::class.java.name, started.component!!.className)
        startService(started)

        // The notification is posted under the note's mNoteId.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(note.mNoteId)
        assertEquals("Stickies", shadowOf(notification).contentTitle)
        assertEquals("call the dentist", shadowOf(notification).contentText)
        // a tap or a swipe closes it
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and (Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONGOING_EVENT))
        // A tap must open NoteViewActivity for the same note id.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NoteViewActivity::class.java.name, tap.component!!.className)
        assertEquals(note.mNoteId, tap.getIntExtra("id", -1))
        // Firing switches the stored reminder off, so mReminderEnabled becomes 0.
        assertEquals(0, DBManager.getIntance(app).findNote(note.mNoteId)!!.mReminderEnabled)
        // The widgets are asked to reload by a RELOAD_ALL_NOTES broadcast aimed at
        // LargeStickyWidgetProvider.
        assertTrue(shadowOf(app as android.app.Application).broadcastIntents.any {
            it.component?.className == LargeStickyWidgetProvider::class.java.name && it.action == "com.prineno.stickies.RELOAD_ALL_NOTES"
        })
    }

    /**
     * A running reminder service stops in two ways: when the REMINDER_STOP broadcast arrives, and
     * when it is started with stop=true.
     */
    @Test
    fun reminderStopsOnReminderStopOrTheStopExtra() {
        val note = reminderWith("water the plants", System.currentTimeMillis() + 60000)
        val alert = Intent(app, ReminderService::class.java).putExtra("id", note.mNoteId)
        val service = startService(alert).get()
        app.sendBroadcast(Intent("com.prineno.stickies.REMINDER_STOP"))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The deleteIntent is the one Android sends when the notification is swiped away, and it
        // carries stop=true.
        val dismiss = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(note.mNoteId).deleteIntent
        val stop = shadowOf(dismiss).savedIntent
        assertTrue(stop.getBooleanExtra("stop", false))
        assertTrue(shadowOf(startService(stop).get()).isStoppedBySelf)
    }

    /**
     * Of two enabled reminders, one a minute ahead and one a minute past, only the one ahead is
     * armed. So there is exactly one alarm, and its intent's content extra is "ahead".
     */
    @Test
    fun mainScreenArmsTheRemindersThatAreOnAndStillAhead() {
        reminderWith("ahead", System.currentTimeMillis() + 60000)
        reminderWith("passed", System.currentTimeMillis() - 60000)
        openMain()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals("ahead", shadowOf(alarms.scheduledAlarms[0].operation).savedIntent.getStringExtra("content"))
    }
}
