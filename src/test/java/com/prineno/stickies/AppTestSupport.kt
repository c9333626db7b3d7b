package com.prineno.stickies

import android.app.Activity
import android.content.Context
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.prineno.stickies.activity.WebViewActivity
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs on Robolectric; after each test the background work ends and the notes database closes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun closeDatabase() {
        AppTestSupport.settle()
        DBManager.getIntance(AppTestSupport.app).flush()
    }
}

/** Helpers the tests share: they start components the way Android does. */
object AppTestSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the activity the intent names; one that finishes in onCreate goes no further, as on Android. */
    fun launch(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        idle()
        return controller
    }

    /** Starts the next activity that the app has started, if any. */
    fun launchNext(): ActivityController<Activity>? {
        idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it) }
    }

    /** The intent Android's launcher sends. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Accepts the terms on the terms screen, as a first run ends; the main screen it opens is not started. */
    fun acceptTerms() {
        val terms = launch(Intent(app, WebViewActivity::class.java).putExtra("tos", true)).get()
        terms.findViewById<View>(R.id.accept).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** Stores a note with the given text, colour and labels. */
    fun addNote(text: String, color: Int = 0, vararg labels: Int): Note {
        val note = Note()
        note.mNoteId = 0
        note.mContent = text
        note.mColorId = color
        labels.forEach { note.mTagIds.add(it) }
        DBManager.getIntance(app).addNote(note)
        Thread.sleep(5) // notes created in the same millisecond would have no order
        return note
    }

    /** Accepts the terms and starts the main screen from the launcher, once it has loaded the notes. */
    fun openMain(): ActivityController<NoteItActivity> {
        acceptTerms()
        var loaded = false
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loaded = true
            }
        }, IntentFilter(DBManager.ACTION_NOTES_LOADED))
        @Suppress("UNCHECKED_CAST")
        val main = launch(launcherIntent()) as ActivityController<NoteItActivity>
        waitFor { loaded }
        return main
    }

    /** The bottom sheet the activity shows (all its sheets use the tag "TAG"), if any. */
    fun sheet(activity: Activity): DialogFragment? {
        idle()
        return (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("TAG") as DialogFragment?
    }

    /** The row of a sheet's list at the position, once the list is laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the app's background threads have ended, then runs what they posted to the main looper. */
    fun settle() = waitFor { Thread.getAllStackTraces().keys.none { it.isAlive && it.name.matches(Regex("Thread-\\d+")) } }

    /** Runs the main looper until the condition holds; background loads post their results there. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }
}
