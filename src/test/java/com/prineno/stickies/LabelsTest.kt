/*
 * Exercises the label manager, reached from the main menu. Adding refuses an empty name or one
 * that matches an existing name in any case. Renaming re-sorts the rows, and deleting also strips
 * the label from the notes that carry it. The list is read back from the rows of the tags_list
 * layout, which shows labels in name order.
 */
package com.prineno.stickies

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.launchNext
import com.prineno.stickies.AppTestSupport.openMain
import com.prineno.stickies.activity.ManageLabelsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Managing labels. */
class LabelsTest : AppTest() {
    private lateinit var screen: ManageLabelsActivity

    private fun names() = (0 until screen.findViewById<LinearLayout>(R.id.tags_list).childCount).map {
        screen.findViewById<LinearLayout>(R.id.tags_list).getChildAt(it).findViewById<TextView>(R.id.label_name).text.toString()
    }

    /** Answers the dialog a button opened: types the text, if any, and presses the positive button. */
    private fun answer(button: View, text: String? = null) {
        button.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text field is the first child of AlertDialog's custom panel.
        if (text != null) (dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as TextView).text = text
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun row(name: String) = screen.findViewById<LinearLayout>(R.id.tags_list).getChildAt(names().indexOf(name))

    @Test
    fun labelsAreAddedRenamedAndDeletedFromTheNotes() {
        // The label is stored before the main screen loads, so its id can be attached to the note.
        val home = DBManager.getIntance(app).addTag(Label(0, "Home"))
        val note = addNote("fix the roof", 0, home)
        val main = openMain().get()
        main.findViewById<View>(R.id.menu).performClick()
        main.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.menu_manage_labels))
        screen = launchNext()!!.get() as ManageLabelsActivity

        answer(screen.findViewById(R.id.add_label), "")
        assertEquals("The label name is empty", ShadowToast.getTextOfLatestToast())
        // "HOME" is refused against the existing "Home", so the duplicate check ignores case.
        answer(screen.findViewById(R.id.add_label), "HOME")
        assertEquals("A label with this name exists", ShadowToast.getTextOfLatestToast())
        answer(screen.findViewById(R.id.add_label), "Garden")
        assertEquals(listOf("Garden", "Home"), names())

        // Renaming Garden to Yard moves it after Home, so rows follow the names and not the order
        // of creation.
        answer(row("Garden").findViewById(R.id.label_edit), "Yard")
        assertEquals(listOf("Home", "Yard"), names())

        answer(row("Home").findViewById(R.id.label_delete))
        // The looper is run two seconds ahead so that work posted with a delay after the delete
        // has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(listOf("Yard"), names())
        assertEquals(emptyList<Int>(), DBManager.getIntance(app).findNote(note.mNoteId)!!.mTagIds)
    }
}
