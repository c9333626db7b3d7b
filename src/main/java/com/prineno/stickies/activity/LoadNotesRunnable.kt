package com.prineno.stickies.activity

import android.content.Context
import android.content.Intent
import com.prineno.stickies.DBManager
import com.prineno.stickies.SwipeIndicator

/**
 * Loads notes on the thread that runs this, then applies the result on the UI thread. Views are
 * touched only inside runOnUiThread.
 */
internal class LoadNotesRunnable(private val activity: NoteViewActivity) : Runnable {
    override fun run() {
        // run actual load in this thread
        activity.mDbManager.loadSynchronous()

        // update the views on the UI thread
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // data updated in dbManager; load into pager view
                if (activity.mNotesList == null || activity.mNotesList!!.size == 0) {
                    if (activity.mDbManager.mNotesList != null) {
                        activity.updateGridAdapter()
                    }
                }
                activity.mStickyAdapter!!.notifyDataSetChanged()
                // move to the opened note, as on NOTES_LOADED, which may have come before the list
                activity.mBroadcastReceiver.onReceive(activity, Intent(DBManager.ACTION_NOTES_LOADED))
                // The overlay shows only when opening a specific note that has at least one
                // neighbour to swipe to. The saved flag stops it from showing again.
                if (!activity.mSwipeHelpShown && activity.getNoteIdFromExtras() != -1
                        && activity.mDbManager.mNotesList.size > 1) {
                    // there is at least one more sticky to swipe.
                    // display overlay to indicate this unless the user already saw it
                    val intent = Intent(activity, SwipeIndicator::class.java)
                    activity.startActivity(intent)
                    activity.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("swipe_help_shown", true).commit()
                }
            }
        })
    }

}
