/*
 * Schedules and cancels one wake-up alarm per note, which broadcasts to ReminderReceiver. Each
 * note's alarm is identified by a request code derived from its creation time, so scheduling,
 * checking and cancelling a given note all target the same PendingIntent.
 */
package com.prineno.stickies;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderHelper {

	public static void addReminder(Context context, Note note) {

		// An alarm that is already set is cancelled before rescheduling, and a note with reminders
		// off has its alarm removed.
		if(note.mReminderEnabled == 1) {
			if(checkReminder(context, note)) {
				removeReminder(context, note);
			}
			addReminder(context, note, note.mReminderTime);
		} else {
			removeReminder(context, note);
		}

	}

	public static void addReminder(Context context, Note note, long reminder) {
		
		// Times that are not in the future are ignored, so a stale reminder does not fire at once.
		if(isFuture(reminder)) {

			int requestCode = getRequestCode(note);
			
			Intent alarmIntent = new Intent(context, ReminderReceiver.class);
			alarmIntent.putExtra("id", note.mNoteId);
			
			alarmIntent.putExtra("colorid", note.mColorId);
			alarmIntent.putExtra("requestid", requestCode);
			alarmIntent.putExtra("content", note.mContent);

			// FLAG_CANCEL_CURRENT drops an older PendingIntent with this request code so the new
			// extras are used.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			    // From KitKat on, plain set is inexact and may be batched, so setExact is used to
			    // keep the time.
			    alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder, alarmPendingIntent);
			} else {
			    alarmManager.set(AlarmManager.RTC_WAKEUP, reminder, alarmPendingIntent);
			}
			Date date = new Date(reminder);
			SimpleDateFormat format = new SimpleDateFormat("h:mm:ss a, MMM d");
			Utils.Log("added reminder.. : " + format.format(date));
			
		}

	}

	public static boolean isFuture(long reminder) {
		boolean value = false;
		// Any exception is swallowed and the result stays false.
		try{
			final Calendar cal = Calendar.getInstance();
			final long now = cal.getTimeInMillis();

			if(reminder > now)
				value = true;

		} catch(Exception e) {}

		return value;
	}
	
	
	
	public static boolean checkReminder(Context context, Note note) {
		boolean value = false;
		int requestCode = getRequestCode(note);
		Intent intent = new Intent(context, ReminderReceiver.class);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists; matching ignores
		// extras, so only the component and the request code count.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			value = true;
		}  
		
		return value;
	}

	
	static int getRequestCode(Note note) {
		// Narrowing to int keeps the low 32 bits, e.g. 5,000,000,000 becomes 705,032,704. The
		// fallback counts seconds, not milliseconds.
		long id = note.mCreatedTime != null ? note.mCreatedTime : (Calendar.getInstance().getTimeInMillis()/1000);
		int requestCode = Long.valueOf(id).intValue();
		return requestCode;
	}


	public static void removeReminder(Context context, Note note) {
		Utils.Log("removing reminder.. : ");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, ReminderReceiver.class);

		int requestCode = getRequestCode(note);
		
		// Flag 0 returns the existing PendingIntent or creates one, so both cancels below get an
		// object.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, 0);
		alarmManager.cancel(alarmPendingIntent);
		alarmPendingIntent.cancel();

	}



}
