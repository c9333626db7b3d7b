/*
 * Runs LargeStickyWidgetProvider through Robolectric's AppWidgetManager shadow. createWidget
 * renders the layout, settle and idle let updates land, text reads a view of the rendered widget,
 * and clicked returns the activity that a click starts. The widget's current note is kept per
 * widget id in widget_mappings. That entry must follow paging and must be gone once the widget is
 * deleted.
 */
package com.prineno.stickies

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.prineno.stickies.AppTestSupport.addNote
import com.prineno.stickies.AppTestSupport.app
import com.prineno.stickies.AppTestSupport.idle
import com.prineno.stickies.AppTestSupport.launch
import com.prineno.stickies.AppTestSupport.settle
import com.prineno.stickies.activity.NewNoteActivity
import com.prineno.stickies.activity.NoteViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The home-screen widget. */
class WidgetTest : AppTest() {
    /**
     * The shadow AppWidgetManager, which keeps each widget's latest rendered view.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    /**
     * Clicks a view on the widget, then returns the next activity that was started.
     */
    private fun clicked(id: Int, view: Int): Intent {
        widgets.getViewFor(id).findViewById<View>(view).performClick()
        idle()
        return shadowOf(app as android.app.Application).nextStartedActivity
    }

    @Test
    fun widgetShowsANotePagesThroughTheNotesAndOpensThem() {
        shadowOf(app as android.app.Application).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        addNote("older")
        addNote("newer")
        // Newest first: with "older" then "newer" added, the widget opens on "newer" as "1 / 2".
        val id = widgets.createWidget(LargeStickyWidgetProvider::class.java, R.layout.large_sticky_widget)
        settle()
        assertEquals("1 / 2", text(id, R.id.widget_number))
        assertEquals("newer", text(id, R.id.widget_content))

        // next_note moves to "2 / 2" ("older"), and widget_mappings now holds the id at
        // mNotesList[1].
        widgets.getViewFor(id).findViewById<View>(R.id.next_note).performClick()
        idle()
        settle()
        assertEquals("2 / 2", text(id, R.id.widget_number))
        assertEquals("older", text(id, R.id.widget_content))
        assertEquals(app.getSharedPreferences("widget_mappings", 0).getInt("$id", -1), DBManager.getIntance(app).mNotesList[1].mNoteId)

        // Tapping the content opens the viewer for the mapped note.
        val open = clicked(id, R.id.widget_content)
        assertEquals(NoteViewActivity::class.java.name, open.component!!.className)
        assertEquals(DBManager.getIntance(app).mNotesList[1].mNoteId, open.getIntExtra("id", -1))
        val editor = launch(clicked(id, R.id.add_note_sticky))
        (editor.get() as NewNoteActivity).nv.mNoteContent.setText("added")
        editor.get().findViewById<View>(R.id.note_done).performClick()
        editor.pause() // Android pauses the finished editor: the widget follows with no other screen
        idle()
        settle()
        // The new note becomes the first of three.
        assertEquals("1 / 3", text(id, R.id.widget_number))
        assertEquals("added", text(id, R.id.widget_content))

        // The deletion broadcast is aimed at the provider and must remove the widget's mapping.
        val removed = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(app, LargeStickyWidgetProvider::class.java))
        app.sendBroadcast(removed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
        assertFalse(app.getSharedPreferences("widget_mappings", 0).contains("$id"))
    }

    @Test
    fun widgetWithNoNotesIsEmptyAndOpensTheApp() {
        val id = widgets.createWidget(LargeStickyWidgetProvider::class.java, R.layout.large_sticky_widget)
        settle()
        assertEquals("", text(id, R.id.widget_content))
        assertEquals(NoteViewActivity::class.java.name, clicked(id, R.id.widget_content).component!!.className)
    }
}
