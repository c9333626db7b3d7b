package com.prineno.stickies

/**
 * Runnable which runs in the background and writes out the imported notes to the note
 * database.
 *
 */
class StartImportingRunnable
/**
 * Takes in a reference to the Note It Activity.
 *
 * @param activity
 */
(val activity: NoteItActivity) : Runnable {

    /**
     * Writes out the imported notes to the database.
     */
    override fun run() {
        // remove all of the existing notes and replace them the imported
        // notes
        activity.mDbManager.deleteAllAnotes()

        // writeout imported notes
        for (note in activity.mImportedNotesList) {
            // Existing notes were deleted first, so the database ends up holding exactly the
            // imported list.
            activity.mDbManager.addNote(note)
        }

        // notify the ui that the operation has signalled complete
        val notesImportedNotify = Runnable {
            // Views and dialogs must be changed on the UI thread, hence runOnUiThread.
            activity.dismissDialog(NoteItActivity.DIALOG_IMPORTING)
            // Reload from the database before notifying, so the grid shows the imported notes.
            activity.mNoteAdapter!!.refreshNotes()
            activity.mNoteAdapter!!.notifyDataSetChanged()
            activity.mGridLayoutAnimationController.start()
            activity.showDialog(NoteItActivity.DIALOG_IMPORT_SUCCESSS)
        }

        // let the ui know
        activity.runOnUiThread(notesImportedNotify)
    }
}
