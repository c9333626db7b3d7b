/*
 * Drives the note editor and note viewer under Robolectric and checks what each user action leaves
 * behind in DBManager, toasts, dialogs and activity results. Each test makes its own notes or
 * labels through addNote or DBManager, launches a screen, clicks its real views, then calls idle
 * or waitFor before asserting. Screens reached by a click are taken with launchNext. Results of
 * child screens are handed back with receiveResult. Bottom sheets are read through sheet. In a
 * NoteViewActivity, page finds the StickyView that is on screen, and openNote waits until the
 * viewer has loaded its note.
 */
package com.prineno.stickies

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.prineno.stickies.activity.NewColorPickerActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.launch
import com.prineno.stickies.AppTestSupport.launchNext
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.AppTestSupport.row
import com.prineno.stickies.AppTestSupport.sheet
import com.prineno.stickies.AppTestSupport.waitFor
import com.prineno.stickies.activity.NewNoteActivity
import com.prineno.stickies.activity.NewReminderActivity
import com.prineno.stickies.activity.NoteViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Adding a note and working in an open note. */
class NoteScreensTest : AppTest() {
    /**
     * Pages are found by tag, and the tag is the mNoteId at the pager's currentItem. For example,
     * with mNotesList [newer, older] and currentItem 1, this returns the page for older. The !!
     * throws if mNotesList is still null, so call this only after the list has loaded.
     */
    private fun page(activity: Activity): StickyView {
        val pager = activity.findViewById<ViewPager>(R.id.note_list)
        return pager.findViewWithTag((activity as NoteViewActivity).mNotesList!![pager.currentItem].mNoteId)
    }

    /**
     * The add button must open NewNoteActivity, and Done must close it with RESULT_OK and a "Note
     * added" toast, leaving exactly that one note stored.
     */
    @Test
    fun addButtonOpensANewNoteThatDoneSaves() {
        val main = openMain().get()
        main.findViewById<View>(R.id.add_note).performClick()
        // launchNext takes the activity that the click started; the cast fails if the click
        // started a different screen.
        val editor = launchNext()!!.get() as NewNoteActivity
        editor.nv.mNoteContent.setText("new idea")
        editor.findViewById<View>(R.id.note_done).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals("Note added", ShadowToast.getTextOfLatestToast())
        // The whole query(null) result must equal this one text, so Done stored the note once and
        // stored nothing else.
        assertEquals(listOf("new idea"), DBManager.getIntance(app).query(null).map { it.mContent })
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    }

    /**
     * Done with no text closes the editor with a toast only. Back with text asks first, and its
     * positive button saves.
     */
    @Test
    fun doneOnEmptyTextDiscardsTheNoteAndBackWithTextAsksToSave() {
        val empty = launch(Intent(app, NewNoteActivity::class.java)).get() as NewNoteActivity
        empty.findViewById<View>(R.id.note_done).performClick()
        idle()
        assertTrue(empty.isFinishing)
        assertEquals("Empty note discarded", ShadowToast.getTextOfLatestToast())

        val editor = launch(Intent(app, NewNoteActivity::class.java)).get() as NewNoteActivity
        editor.nv.mNoteContent.setText("draft")
        editor.onBackPressed()
        idle()
        // Cast to the appcompat AlertDialog so that its message view and its buttons can be read.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Save this note?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The result holds only "draft", which also shows that the empty note from the first half
        // was never stored.
        assertEquals(listOf("draft"), DBManager.getIntance(app).query(null).map { it.mContent })
    }

    @Test
    fun sharedTextPrefillsANewNote() {
        // The share intent is resolved through the package manager, so this checks the manifest
        // route for plain-text ACTION_SEND before launching the class it names.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app")
        val resolved = app.packageManager.resolveActivity(share, 0)!!.activityInfo
        assertEquals(NewNoteActivity::class.java.name, resolved.name)
        val editor = launch(share.setClassName(app, resolved.name)).get() as NewNoteActivity
        assertEquals("from another app", editor.nv.mNoteContent.text.toString())
    }

    /**
     * The notes are added older then newer. Grid position 1 is "older", which the viewer numbers
     * "2 / 2", so the grid lists the newer note first. No save button is pressed, so typed text
     * must reach the database by itself.
     */
    @Test
    fun gridTapOpensThatNoteAndEditsAreSavedAsYouType() {
        addNote("older")
        addNote("newer")
        val main = openMain().get()
        val grid = main.findViewById<GridView>(R.id.note_grid)
        grid.performItemClick(grid.getChildAt(1), 1, 0)
        val viewer = launchNext()!!.get() as NoteViewActivity
        // The grid tap also starts SwipeIndicator. It is read as the next started activity because
        // launchNext has already taken the viewer.
        assertEquals(SwipeIndicator::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component!!.className)
        val page = page(viewer)
        assertEquals("older", page.mNoteContent.text.toString())
        assertEquals("2 / 2", page.mNoteNumber.text.toString())
        page.mNoteContent.setText("older, edited")
        idle()
        // waitFor polls the stored note until the typed text shows up there.
        waitFor { DBManager.getIntance(app).findNote(page.mNote.mNoteId)!!.mContent == "older, edited" }
        page.findViewById<View>(R.id.note_done).performClick()
        idle()
        assertTrue(viewer.isFinishing)
    }

    /**
     * Opens a note directly by its id extra. It returns only after mNote is set and queued work
     * has run, so callers can use page at once.
     */
    private fun openNote(note: Note): NoteViewActivity {
        val viewer = launch(Intent(app, NoteViewActivity::class.java).putExtra("id", note.mNoteId)).get() as NoteViewActivity
        waitFor { viewer.mNote != null }
        idle()
        return viewer
    }

    /**
     * One viewer runs through colour, labels, text size and read aloud in turn, reading
     * page(viewer) again for each step.
     */
    @Test
    fun noteOptionsColourLabelsTextSizeAndReadAloud() {
        // addTag's return value is the id expected later in the note's mTagIds.
        val work = DBManager.getIntance(app).addTag(Label(0, "Work"))
        val note = addNote("shopping list")
        val viewer = openNote(note)

        page(viewer).findViewById<View>(R.id.color_picker_button).performClick()
        val picker = launchNext()!!.get()
        sheet(picker)!!.view!!.findViewById<View>(R.id.sticky2).performClick()
        // Robolectric does not pass an activity result back by itself, so the picker's result code
        // and intent are handed to the viewer here.
        shadowOf(viewer).receiveResult(Intent(app, NewColorPickerActivity::class.java), shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { DBManager.getIntance(app).findNote(note.mNoteId)!!.mColorId == 2 }

        page(viewer).findViewById<View>(R.id.tags).performClick()
        idle()
        val labels = sheet(viewer)!!
        // The Work row must still be ticked after it is bound again.
        assertTrue(tickAndBindAgain(labels.view!!.findViewById(R.id.labels_list)).isChecked)
        labels.dialog!!.cancel()
        idle()
        // After the sheet is cancelled, the page shows the label as "#Work " with a trailing
        // space, and the note stores the label id.
        assertEquals("#Work ", page(viewer).mTags.text.toString())
        assertEquals(listOf(work), DBManager.getIntance(app).findNote(note.mNoteId)!!.mTagIds)

        page(viewer).findViewById<View>(R.id.more_menu).performClick()
        idle()
        sheet(viewer)!!.view!!.findViewById<View>(R.id.textsize).performClick()
        val slider = launchNext()!!.get()
        // Progress 14 must be saved as 24 under fontsizevalue; 18 is only the default that getInt
        // falls back to.
        slider.findViewById<SeekBar>(R.id.font_size_slider).progress = 14
        assertEquals(24, app.getSharedPreferences("sticky_prefs", 0).getInt("fontsizevalue", 18))
        idle()
        // textSize is in pixels, so the expected 24 is scaled by the display density.
        assertEquals(24f * viewer.resources.displayMetrics.density, page(viewer).mNoteContent.textSize)

        page(viewer).findViewById<View>(R.id.tts).performClick()
        idle()
        // The shadow TextToSpeech records what was spoken, and the text must be the note's
        // content.
        assertEquals("shopping list", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    /** Ticks the first row of a labels sheet and binds it again, as when it scrolls back into view. */
    private fun tickAndBindAgain(list: RecyclerView): CheckBox {
        // The click toggles the tick on row 0.
        row(list, 0).performClick()
        // notifyItemChanged makes the adapter bind row 0 again, so a tick kept only in the old
        // view would be lost here.
        list.adapter!!.notifyItemChanged(0)
        return row(list, 0) as CheckBox
    }

    /**
     * In an unsaved note, the tick must survive rebinding, and a second click must clear it,
     * leaving mTagIds empty.
     */
    @Test
    fun aNewNotesLabelRowKeepsItsTickWhenBoundAgain() {
        DBManager.getIntance(app).addTag(Label(0, "Work"))
        val editor = launch(Intent(app, NewNoteActivity::class.java)).get() as NewNoteActivity
        editor.nv.findViewById<View>(R.id.tags).performClick()
        val row = tickAndBindAgain(sheet(editor)!!.view!!.findViewById(R.id.labels_list))
        assertTrue(row.isChecked)
        row.performClick()
        assertEquals(emptyList<Int>(), editor.mNote.mTagIds)
    }

    /**
     * recreate() runs each screen through a configuration change while its sheet is open. The
     * picker and the reminder screen keep one working sheet, while the labels sheets of the editor
     * and the viewer are not shown again.
     */
    @Test
    fun sheetsOpenWhileTheScreenTurnsLeaveWorkingScreens() {
        DBManager.getIntance(app).addTag(Label(0, "Work"))
        val note = addNote("turn me")
        val picker = launch(Intent(app, NewColorPickerActivity::class.java)).recreate()
        // Exactly one fragment means recreating did not add a second copy of the sheet.
        assertEquals(1, (picker.get() as FragmentActivity).supportFragmentManager.fragments.size)
        sheet(picker.get())!!.view!!.findViewById<View>(R.id.sticky2).performClick()
        // sticky2 gives colorid 2, the same value the colour step above waits for in mColorId.
        assertEquals(2, shadowOf(picker.get()).resultIntent.getIntExtra("colorid", -1))

        // A reminder extra of 0L still lets the recreated sheet save with RESULT_OK.
        val reminder = launch(Intent(app, NewReminderActivity::class.java).putExtra("reminder", 0L)).recreate()
        sheet(reminder.get())!!.view!!.findViewById<View>(R.id.save).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(reminder.get()).resultCode)

        val editor = launch(Intent(app, NewNoteActivity::class.java))
        (editor.get() as NewNoteActivity).nv.findViewById<View>(R.id.tags).performClick()
        assertTrue(sheet(editor.get()) != null)
        // After recreating, sheet returns null, so the labels sheet is dropped, not restored.
        assertEquals(null, sheet(editor.recreate().get()))

        val viewer = launch(Intent(app, NoteViewActivity::class.java).putExtra("id", note.mNoteId))
        waitFor { (viewer.get() as NoteViewActivity).mNote != null }
        page(viewer.get()).findViewById<View>(R.id.tags).performClick()
        assertTrue(sheet(viewer.get()) != null)
        assertEquals(null, sheet(viewer.recreate().get()))
    }

    @Test
    fun deleteInANoteConfirmsAndReportsTheNote() {
        val note = addNote("old news")
        val viewer = openNote(note)
        val delete = viewer.findViewById<View>(R.id.delete)
        // Delete is reached by a raw touch pair at (1, 1), a down and then an up 50 ms later,
        // rather than by performClick.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(viewer.isFinishing)
        // -1 would mean the result carries no deletednoteid extra.
        assertEquals(note.mNoteId, shadowOf(viewer).resultIntent.getIntExtra("deletednoteid", -1))
        // The note moves to trash: loadTrash has it, and query(null) is empty.
        assertEquals(listOf("old news"), DBManager.getIntance(app).loadTrash().map { it.mContent })
        assertEquals(0, DBManager.getIntance(app).query(null).size)
    }

    @Test
    fun noteOpenedColdFromAWidgetLoadsTheNotesItself() {
        val note = addNote("from the widget")
        addNote("another")
        DBManager.getIntance(app).flush()
        // The appwidgetid extra marks a launch from the widget. The wait covers both mNotesList
        // holding both notes and mNote, because the viewer must load the list itself.
        val viewer = launch(Intent(app, NoteViewActivity::class.java).putExtra("id", note.mNoteId).putExtra("appwidgetid", 7)).get()
        waitFor { (viewer as NoteViewActivity).mNotesList!!.size == 2 && viewer.mNote != null }
        idle()
        assertEquals("from the widget", page(viewer).mNoteContent.text.toString())
    }
}
