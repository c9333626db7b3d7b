/*
 * Opens items of the main screen's popup menu and checks the screen or intent each one leads to.
 * Each item is reached by clicking the menu button and passing the found item to onMenuItemClick.
 * The tests also cover the back-press quit dialog and the icon thumbnail helper.
 */
package com.prineno.stickies

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.preference.PreferenceActivity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.launch
import com.prineno.stickies.AppTestSupport.launchNext
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.AppTestSupport.waitFor
import com.prineno.stickies.activity.AboutActivity
import com.prineno.stickies.activity.NoteViewActivity
import com.prineno.stickies.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The main menu, its screens, and quitting. */
class MenuTest : AppTest() {

    private fun choose(main: NoteItActivity, item: Int) {
        main.findViewById<View>(R.id.menu).performClick()
        // The click shows the popup, but its item is fed to the activity's handler directly
        // instead of being tapped.
        main.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(item))
        idle()
    }

    @Test
    fun settingsSwitchTurnsReadAloudIntoShareOnTheNextNotePage() {
        val note = addNote("read me")
        val main = openMain().get()
        choose(main, R.id.menu_settings)
        val settings = launchNext()!!.get() as PreferenceActivity
        assertTrue(settings is SettingsActivity)
        // Clicking row 0 of the preference list flips the read-aloud switch.
        settings.listView.performItemClick(null, 0, 0)

        val viewer = launch(Intent(app, NoteViewActivity::class.java).putExtra("id", note.mNoteId)).get() as NoteViewActivity
        // The note view loads its note in the background. Once the note is set, the page is looked
        // up by its tag, which is the note id.
        waitFor { viewer.mNote != null }
        idle()
        val page = viewer.findViewById<View>(R.id.note_list).findViewWithTag<StickyView>(note.mNoteId)
        // With the switch flipped, the page hides the speak button and shows share instead.
        assertEquals(View.GONE, page.findViewById<View>(R.id.tts).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.share_done).visibility)
    }

    @Test
    fun aboutShowsTheAppsNameAndVersion() {
        choose(openMain().get(), R.id.about_menu)
        val about = launchNext()!!.get() as AboutActivity
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.version).text.toString())
    }

    @Test
    fun upgradeAsksBeforeTheStoreAndRateUsOpensIt() {
        val main = openMain().get()
        choose(main, R.id.menu_rateus)
        // Rate us goes straight to the store page for the package; upgrade first needs the
        // dialog's positive button.
        assertEquals(Uri.parse("market://details?id=com.prineno.stickies"), shadowOf(app as android.app.Application).nextStartedActivity.data)
        choose(main, R.id.menu_upgrade)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app as android.app.Application).nextStartedActivity.action)
    }

    @Test
    fun backAsksToQuitShowingTheDummyAd() {
        val main = openMain().get()
        main.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Quit Stickies?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The quit dialog also shows the view dummy_mrect_ad.
        assertTrue(dialog.findViewById<View>(R.id.dummy_mrect_ad)!!.isShown)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun iconThumbnailsAreScaledDownOrCenteredToTheThumbnailSize() {
        // Thumbnails are 35 dp square, converted to pixels by adding 0.5 and truncating, which
        // rounds to the nearest pixel.
        val size = (35 * app.resources.displayMetrics.density + 0.5f).toInt()
        // A 200x100 bitmap is larger than the thumbnail and a 10x10 one smaller, so both the
        // scale-down and the centring paths are checked. Each must come out at the full thumbnail
        // size.
        for (bitmap in listOf(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))) {
            val thumb = Utils.createIconThumbnail(BitmapDrawable(app.resources, bitmap), app)
            assertTrue(thumb is FastBitmapDrawable)
            assertEquals(size, thumb.intrinsicWidth)
            assertEquals(size, thumb.intrinsicHeight)
        }
    }
}
