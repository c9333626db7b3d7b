/*
 * Drives the main screen's note grid through the label sheet, the long-press options, the sort
 * sheet and search intents. It reads the grid back from the adapter's local list rather than from
 * the views. Notes are stored before openMain so they are loaded when the screen starts. Sheets
 * are found by the fragment tag that AppTestSupport.sheet looks for.
 */
package com.prineno.stickies

import android.app.Activity
import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.AppTestSupport.row
import com.prineno.stickies.AppTestSupport.sheet
import com.prineno.stickies.activity.NoteViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Note options, sort, label filter and search on the main screen. */
class MainScreenTest : AppTest() {
    private fun grid(main: NoteItActivity) = main.findViewById<GridView>(R.id.note_grid)

    /**
     * The adapter's list is what the grid shows, in its order after a sort or filter.
     */
    private fun gridTexts(main: NoteItActivity) = main.mNoteAdapter!!.mLocalList!!.map { it.mContent }

    private fun longPress(main: NoteItActivity, position: Int): Boolean {
        val grid = grid(main)
        // Calls the grid's listener directly with the cell's view and position; its return value
        // says whether the press was handled.
        return grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(position), position, 0)
    }

    /** The row of the labels sheet at the position: 0 is "All", then one a label. */
    private fun labelRow(main: NoteItActivity, position: Int): RadioButton {
        // Each call opens the labels sheet anew before reading its row.
        main.findViewById<View>(R.id.labels).performClick()
        return row(sheet(main)!!.view!!.findViewById(R.id.labels_list), position) as RadioButton
    }

    @Test
    fun labelFilterShowsOnlyItsNotesAndCountsThem() {
        val label = DBManager.getIntance(app).addTag(Label(0, "Work"))
        addNote("groceries")
        addNote("report", 0, label)
        val main = openMain().get()
        // The subtitle names the filter and counts its notes: both stored notes under All.
        assertEquals("All - 2", main.findViewById<TextView>(R.id.subtitle).text.toString())
        val work = labelRow(main, 1)
        assertEquals("Work - 1", work.text.toString())
        work.performClick()
        idle()
        assertEquals(listOf("report"), gridTexts(main))
        assertEquals("Work - 1", main.findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun optionsActOnThePressedNoteWhileALabelFilterIsOn() {
        val work = DBManager.getIntance(app).addTag(Label(0, "Work"))
        addNote("report", 0, work)
        addNote("groceries")
        val main = openMain().get()
        labelRow(main, 1).performClick()
        idle()
        assertEquals(listOf("report"), gridTexts(main))

        // Position 0 is counted in the filtered grid, where only "report" remains, so the copy and
        // delete must act on that note.
        assertTrue(longPress(main, 0))
        sheet(main)!!.view!!.findViewById<View>(R.id.copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("report", clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertTrue(longPress(main, 0))
        sheet(main)!!.view!!.findViewById<View>(R.id.delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete confirmation's work completes after a delay, so the looper is run a second
        // ahead.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dbManager = DBManager.getIntance(app)
        assertEquals(listOf("groceries"), dbManager.mNotesList.map { it.mContent })
        // Deleting moves the note to the trash rather than dropping it.
        assertEquals(listOf("report"), dbManager.loadTrash().map { it.mContent })
        assertEquals(emptyList<String>(), gridTexts(main))
    }

    @Test
    fun longPressOnAnEmptyCellDoesNothing() {
        addNote("only")
        val main = openMain().get()
        // Position 1 is past the single note, so the press is not handled and no sheet opens.
        assertFalse(longPress(main, 1))
        assertNull(sheet(main))
    }

    @Test
    fun sortChoiceIsKeptAndOrdersTheGrid() {
        addNote("banana", 3)
        addNote("apple", 1)
        addNote("cherry", 0)
        val main = openMain().get()
        assertEquals(listOf("cherry", "apple", "banana"), gridTexts(main))
        main.findViewById<View>(R.id.sort_note).performClick()
        sheet(main)!!.view!!.findViewById<RadioButton>(R.id.sort_alphabetical).performClick()
        assertEquals(listOf("apple", "banana", "cherry"), gridTexts(main))
        main.findViewById<View>(R.id.sort_note).performClick()
        val sheet = sheet(main)!!.view!!
        // The sheet opens with the stored choice checked.
        assertTrue(sheet.findViewById<RadioButton>(R.id.sort_alphabetical).isChecked)
        sheet.findViewById<RadioButton>(R.id.sort_color).performClick()
        // Sorting by colour orders by colour id, ascending: cherry 0, apple 1, banana 3.
        assertEquals(listOf("cherry", "apple", "banana"), gridTexts(main))
        // The colour choice is stored as 0 under sort_option, so it outlives the screen.
        assertEquals(0, app.getSharedPreferences("sticky_prefs", 0).getInt("sort_option", 1))
    }

    @Test
    fun returningFromANoteDeletedOutsideTheSearchResultsKeepsThem() {
        addNote("buy milk")
        val other = addNote("call mum")
        val controller = openMain()
        val main = controller.get()
        // newIntent delivers the search to the running screen, which narrows the grid to notes
        // containing the query.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk"))
        idle()
        grid(main).performItemClick(grid(main).getChildAt(0), 0, 0)
        // in the note view the user swipes to the other note and deletes it
        shadowOf(main).receiveResult(Intent(app, NoteViewActivity::class.java), Activity.RESULT_OK, Intent().putExtra("deletednoteid", other.mNoteId))
        // A deleted id that is not among the results leaves them as they were.
        assertEquals(listOf("buy milk"), gridTexts(main))
    }

    @Test
    fun searchShowsTheNotesHoldingTheWords() {
        addNote("buy milk")
        addNote("call mum")
        addNote("milk the cow")
        val controller = openMain()
        val main = controller.get()
        main.findViewById<View>(R.id.search_note).performClick()
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk"))
        // Compared as a set because the order of the results is not what this checks.
        assertEquals(setOf("buy milk", "milk the cow"), gridTexts(main).toSet())
    }
}
