package com.prineno.stickies

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.prineno.stickies.activity.WebViewActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
    fun launchNext(): ActivityController<Activity>? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it) }

    /** The intent Android's launcher sends. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Accepts the terms on the terms screen, as a first run ends; returns the main screen it opens. */
    fun acceptTerms(): NoteItActivity {
        val terms = launch(Intent(app, WebViewActivity::class.java).putExtra("tos", true)).get()
        terms.findViewById<View>(R.id.accept).performClick()
        return launchNext()!!.get() as NoteItActivity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
