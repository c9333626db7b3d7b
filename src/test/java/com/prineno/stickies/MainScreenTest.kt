package com.prineno.stickies

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.openMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 5 to 7 and 10: note options, sort, label filter and search on the main screen. */
class MainScreenTest : AppTest() {
    private fun grid(main: NoteItActivity) = main.findViewById<GridView>(R.id.note_grid)

    private fun gridTexts(main: NoteItActivity) = main.mNoteAdapter!!.mLocalList!!.map { it.mContent }

    private fun longPress(main: NoteItActivity, position: Int): Boolean {
        val grid = grid(main)
        return grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(position), position, 0)
    }

    private fun sheet(main: NoteItActivity): View? {
        idle()
        return (main.supportFragmentManager.findFragmentByTag("TAG") as DialogFragment?)?.dialog?.window?.decorView
    }

    private fun filterByLabel(main: NoteItActivity, row: Int) {
        main.findViewById<View>(R.id.labels).performClick()
        val list = sheet(main)!!.findViewById<RecyclerView>(R.id.labels_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    @Test
    fun labelFilterShowsOnlyItsNotesAndCountsThem() {
        val work = DBManager.getIntance(app).addTag(Label(0, "Work"))
        addNote("groceries")
        addNote("report", 0, work)
        val main = openMain().get()
        assertEquals("All - 2", main.findViewById<TextView>(R.id.subtitle).text.toString())
        main.findViewById<View>(R.id.labels).performClick()
        val list = sheet(main)!!.findViewById<RecyclerView>(R.id.labels_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals("Work - 1", (list.findViewHolderForAdapterPosition(1)!!.itemView as RadioButton).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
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
        filterByLabel(main, 1)
        assertEquals(listOf("report"), gridTexts(main))

        assertTrue(longPress(main, 0))
        sheet(main)!!.findViewById<View>(R.id.copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("report", clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertTrue(longPress(main, 0))
        sheet(main)!!.findViewById<View>(R.id.delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dbManager = DBManager.getIntance(app)
        assertEquals(listOf("groceries"), dbManager.mNotesList.map { it.mContent })
        assertEquals(listOf("report"), dbManager.loadTrash().map { it.mContent })
        assertEquals(emptyList<String>(), gridTexts(main))
    }

    @Test
    fun longPressOnAnEmptyCellDoesNothing() {
        addNote("only")
        val main = openMain().get()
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
        sheet(main)!!.findViewById<RadioButton>(R.id.sort_alphabetical).performClick()
        assertEquals(listOf("apple", "banana", "cherry"), gridTexts(main))
        main.findViewById<View>(R.id.sort_note).performClick()
        val sheet = sheet(main)!!
        assertTrue(sheet.findViewById<RadioButton>(R.id.sort_alphabetical).isChecked)
        sheet.findViewById<RadioButton>(R.id.sort_color).performClick()
        assertEquals(listOf("cherry", "apple", "banana"), gridTexts(main))
        assertEquals(0, app.getSharedPreferences("sticky_prefs", 0).getInt("sort_option", 1))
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
        assertEquals(setOf("buy milk", "milk the cow"), gridTexts(main).toSet())
    }
}
