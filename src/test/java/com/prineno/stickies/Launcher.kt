/*
 * A screenshot runner rather than an assertion test. NATIVE graphics mode makes drawing the decor
 * view produce real pixels. The loop stops at the first activity that stays open or that starts
 * nothing further.
 */
package com.prineno.stickies

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command of the README: sends the manifest's launcher intent, follows each activity
 * that finishes and starts another until one stays, then saves its screen to target/screen.png
 * and prints its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity
        // nextStartedActivity takes the intent the last activity started, or null, which ends the
        // loop.
        do {
            activity = AppTestSupport.launch(intent!!).get()
            intent = shadowOf(app).nextStartedActivity
        } while (activity.isFinishing && intent != null)
        println("Screen: " + activity.javaClass.name)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Skips hidden, fully transparent and off-screen views together with all their children.
        if (!view.isShown || view.alpha == 0f || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
