/*
 * Handles reminder alarm broadcasts by passing their extras to ReminderService, which is started
 * in the foreground on Android O and later. findNote and displayNotification do the work for a
 * fired reminder. They find the note by id, switch its reminder off, refresh the widgets and post
 * a notification coloured after the note. They then reschedule the remaining reminders through
 * Reminders.setReminders.
 */
package com.prineno.stickies;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prineno.stickies.activity.NoteViewActivity;

public class ReminderReceiver extends BroadcastReceiver {
	
	public ReminderReceiver() {
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("abcd1", "reminder firec : " + intent.getAction());
		
		// These two reads only feed the log lines; the service gets the same values through the
		// copied extras.
		boolean dismiss = intent.getBooleanExtra("dismiss", false);
		int notificationId = intent.getIntExtra("id", -1);
		Utils.Log("reminder receiver : action -  " + intent.getAction() );
		Utils.Log("reminder receiver --- dismiss : " + dismiss + " id : "  + notificationId);
		Intent serviceIntent = new Intent(context, ReminderService.class);
		serviceIntent.putExtras(intent.getExtras());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		    context.startService(serviceIntent);

		} else {
		    // From O on, background service starts are restricted, and a service started this way
		    // must call startForeground soon after.
		    context.startForegroundService(serviceIntent);
		}

	}

	Note findNote(Context context, Intent intent) {

		DBManager intance = DBManager.getIntance(context);
		intance.loadSynchronous();

		Note note = null;
		// Only the REMINDER_ALERT action is searched, so any other action leaves note null.
		if("com.prineno.stickies.REMINDER_ALERT".equals(intent.getAction())) {

			int mNoteId = intent.getIntExtra("id", -1);
			if(mNoteId != -1){
				for(int i = 0 ; i < intance.mNotesList.size(); i++) {
					// The Integer id is unboxed against the int, so the ids are compared by value.
					if(intance.mNotesList.get(i).mNoteId != mNoteId)
						continue;
					note = (intance.mNotesList.get(i));

					break;
				}
			}
		}

		// The reminder is disabled before the widgets reload, so they redraw from the updated
		// note.
		if(note != null && note.mReminderEnabled == 1) {
			intance.disableReminder(note);
			Utils.reloadWidgets(context);
			displayNotification(context, note);
		}
		// Runs whether or not a note was found, so the remaining alarms are set again either way.
		Reminders.setReminders(context);
		return note;
	}

	public void displayNotification(Context context, Note note) {

		int iconResource = 0;
		// Colours 1 to 3 pick their own sticky drawable; 0 and any other id use the default one.
		if(note.mColorId == 1)
			iconResource = R.drawable.sticky_green;
		else  	if(note.mColorId == 2) 
			iconResource = R.drawable.sticky_blue;
		else  	if(note.mColorId == 3) 
			iconResource = R.drawable.sticky_pink;
		else
			iconResource = R.drawable.sticky;

		// This first Notification is replaced by the builder's result below.
		Notification notification = new Notification(iconResource, note.mContent, System.currentTimeMillis());
		Intent notificationIntent = new Intent(context, NoteViewActivity.class);
		// The unique data keeps this PendingIntent, which uses request code 0, from matching an
		// earlier one that holds old extras.
		notificationIntent.setData(Uri.parse("http://www.b.com/" + System.currentTimeMillis())); 
		notificationIntent.putExtra("id", note.mNoteId.intValue());
		notificationIntent.putExtra("reminder", true);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Intent deleteIntent = new Intent(context, ReminderService.class);
		// Swiping the notification away sends "stop" to ReminderService.
		deleteIntent.putExtra("stop", true);
		PendingIntent dismissIntent = PendingIntent.getService(context, 0, 
				deleteIntent, 0);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context);
		notification = notificationBuilder .setCategory(NotificationCompat.CATEGORY_ALARM).setContentTitle(context.getString(R.string.app_name)).setContentText(note.mContent)
				.setSmallIcon(iconResource).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(intent).setDeleteIntent(dismissIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVibrate(new long[] {1000}).setChannelId("stickies").build();
		
		// Added to the builder's flags, so the auto-cancel flag from setAutoCancel stays and the
		// notification can be dismissed.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		notification.ledOnMS = 800; //Set led blink 
		notification.ledOffMS = 200;
		// The LED colour follows colour ids 0 to 7; any other id keeps the builder's default.
		if(note.mColorId == 0) {
			notification.ledARGB = 0xffffff00;
		} else if(note.mColorId == 1) {
			notification.ledARGB = 0xff00ff00;
		} else  if(note.mColorId == 2) { 
			notification.ledARGB = 0xff00ffff;
		} else  	if(note.mColorId == 3) 
			notification.ledARGB = 0xffff66cc;
		else  	if(note.mColorId == 4) 
			notification.ledARGB = 0xffffffff;
		else  	if(note.mColorId == 5) 
			notification.ledARGB = 0xffe9fdc1;
		else  	if(note.mColorId == 6) 
			notification.ledARGB = 0xffffd8c3;
		else  	if(note.mColorId == 7) 
			notification.ledARGB = 0xffd2d4f9;
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The note id doubles as the notification id, so a later reminder for the same note
		// replaces its notification.
		mNotificationManager.notify(note.mNoteId, notification);
	} 




}
