package com.prineno.stickies;

import android.content.Context;

import java.util.ArrayList;

/**
 * Schedules the alarms of the stored notes.
 */
public class Reminders {

	/**
	 * Sets the alarm of every stored note whose reminder is on; ReminderHelper skips times that
	 * have passed.
	 */
	public static void setReminders(Context context) {
		DBManager intance = DBManager.getIntance(context);
		intance.loadSynchronous();
		for (Note note : new ArrayList<Note>(intance.mNotesList)) {
			if (note.mReminderEnabled == 1)
				ReminderHelper.addReminder(context, note);
		}
	}
}
