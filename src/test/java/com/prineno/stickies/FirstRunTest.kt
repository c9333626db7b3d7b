/*
 * Drives a first run through the chain of activities Android would start. The launcher activity
 * finishes at once, onboarding pages through its steps and starts the terms screen for a result,
 * and that result is handed back by hand so onboarding can pass it on and end. Onboarding has
 * three steps when the storage permission is already granted and four when it must ask for it.
 */
package com.prineno.stickies

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.launch
import com.prineno.stickies.AppTestSupport.launchNext
import com.prineno.stickies.AppTestSupport.launcherIntent
import com.prineno.stickies.AppTestSupport.waitFor
import com.prineno.stickies.activity.OnboardingActivity
import com.prineno.stickies.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The first run through onboarding and the terms to the main screen. */
class FirstRunTest : AppTest() {
    /**
     * Kept from reachTerms so that returnTermsResult delivers the terms result to the same
     * instance.
     */
    private lateinit var onboarding: OnboardingActivity

    /** From the launcher through the onboarding steps to the terms screen, whose result onboarding waits for. */
    private fun reachTerms(): android.app.Activity {
        shadowOf(app as android.app.Application).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // On a first run the launcher activity finishes in onCreate and starts onboarding, which
        // launchNext picks up.
        assertTrue(launch(launcherIntent()).get().isFinishing)
        onboarding = launchNext()!!.get() as OnboardingActivity
        assertEquals(3, onboarding.mAdapter.count)
        // Three presses go through the three steps; the last one starts the terms screen while
        // onboarding stays open.
        repeat(3) { onboarding.findViewById<View>(R.id.next_button).performClick() }
        assertFalse(onboarding.isFinishing)
        return launchNext()!!.get()
    }

    /** Hands the terms screen's result back to onboarding, which passes it on and ends. */
    private fun returnTermsResult(terms: Activity, expected: Int) {
        // Robolectric does not route results between activities, so the terms screen's result code
        // and intent are delivered to onboarding here.
        shadowOf(onboarding).receiveResult(Intent(app, WebViewActivity::class.java), shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
        assertTrue(onboarding.isFinishing)
        assertEquals(expected, shadowOf(onboarding).resultCode)
    }

    @Test
    fun acceptingTheTermsOpensTheMainScreenWithSamplesAndLaterLaunchesGoStraightThere() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val terms = reachTerms()
        assertEquals("file:///android_asset/tos_sticky.html", shadowOf(terms.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        terms.findViewById<View>(R.id.accept).performClick()
        assertTrue(WebViewActivity.isTOSAccepted(app))
        returnTermsResult(terms, Activity.RESULT_OK)
        val main = launchNext()!!.get() as NoteItActivity
        assertFalse(main.isFinishing)
        // The sample notes load on a background thread; the grid holds two once the result is
        // posted to the main looper.
        waitFor { main.mNoteAdapter!!.mLocalList!!.size == 2 }
        assertEquals("All - 2", main.findViewById<TextView>(R.id.subtitle).text.toString())
        assertEquals(listOf("Inspiration", "Personal", "ToDo", "Work"), main.mDbManager.mTagsList.map { it.mName })
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("stickies"))

        // A later launch after acceptance stays open and starts no other activity.
        val again = launch(launcherIntent()).get()
        assertFalse(again.isFinishing)
        assertNull(shadowOf(app as android.app.Application).nextStartedActivity)
    }

    @Test
    fun withoutStoragePermissionTheFourthStepAsksForIt() {
        launch(launcherIntent())
        val onboarding = launchNext()!!.get() as OnboardingActivity
        // Without the storage grant onboarding adds a fourth step, and its last press requests
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(4, onboarding.mAdapter.count)
        repeat(4) { onboarding.findViewById<View>(R.id.next_button).performClick() }
        val request = shadowOf(onboarding).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The grant is answered by calling the callback directly, after which onboarding goes on
        // to the terms screen.
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(WebViewActivity::class.java.name, launchNext()!!.get().javaClass.name)
    }

    @Test
    fun decliningTheTermsLeavesTheApp() {
        val terms = reachTerms()
        terms.findViewById<View>(R.id.decline).performClick()
        assertTrue(terms.isFinishing)
        returnTermsResult(terms, Activity.RESULT_CANCELED)
        // Declining starts no main screen and leaves the terms flag unset.
        assertNull(launchNext())
        assertFalse(WebViewActivity.isTOSAccepted(app))
    }
}
