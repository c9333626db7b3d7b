/*
 * Drives a home-screen widget that shows one note at a time from DBManager's list, with previous
 * and next buttons, an add button and a tap that opens the note. Refreshes come from onUpdate or a
 * reload broadcast, and page turns come from the button broadcasts. All of them reach
 * updateWidgetId on a background thread after loadSynchronous. Each widget's current note id is
 * kept in the "widget_mappings" preferences, keyed by the widget id. updateWidgetId reads that
 * entry to find the note and writes back the one it shows, and onDeleted removes the entry.
 */
package com.prineno.stickies;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prineno.stickies.activity.NewNoteActivity;
import com.prineno.stickies.activity.NoteViewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LargeStickyWidgetProvider extends AppWidgetProvider{

	private static final String TAG = "StickyWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// The widget work is handed to a background thread, so super.onUpdate returns before the
		// views are rebuilt.
		updateView(context, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	@Override
	public void onReceive(final Context ctx, Intent intent) {

		// Only the app's own actions are gated by the storage permissions; super.onReceive below
		// runs for every intent, so system update and delete broadcasts still reach onUpdate and
		// onDeleted.
		if(hasPermission(ctx)) {
		final String action = intent.getAction();
		if("com.prineno.stickies.SHOW_PREV_NOTE".equals(action) || "com.prineno.stickies.SHOW_NEXT_NOTE".equals(action)) {
			// The widget id comes from the extra put by updateWidgetId; the "noteid" extra is not
			// read here, and the current note is taken from the saved mapping instead.
			final int appWidgetId = intent.getExtras().getInt("appwidgetid");
			final boolean next = "com.prineno.stickies.SHOW_NEXT_NOTE".equals(intent.getAction());
			final boolean prev = "com.prineno.stickies.SHOW_PREV_NOTE".equals(intent.getAction());

			// loadSynchronous blocks, so navigation runs on its own thread rather than the
			// receiver's. Steps run one at a time, each from the note the one before saved.
			new Thread(new Runnable() { 					
				@Override
				public void run() {
					synchronized (LargeStickyWidgetProvider.class) {
						DBManager intance = DBManager.getIntance(ctx);
						intance.loadSynchronous();

						updateWidgetId(ctx, intance, appWidgetId, prev, next);
					}
				}

			}).start();


		} else 	if ("com.prineno.stickies.RELOAD_ALL_NOTES".equals(intent.getAction())) {


			Log.d("sticky", "reload all widgets");
			// Asks the manager for every instance of this provider, so one broadcast refreshes all
			// of them.
			int[] appWidgetIds = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, LargeStickyWidgetProvider.class));
			updateView(ctx, appWidgetIds);
		}
	}

		super.onReceive(ctx, intent);
	} 


	private boolean hasPermission(Context context) {

		// True only when both read and write storage are granted.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

	}



	private void updateView(final Context context, final int appWidgetIds[]) {


		new Thread(new Runnable() { 					
			@Override
			public void run() {
				DBManager intance = DBManager.getIntance(context);
				intance.loadSynchronous();

				// Each widget is redrawn with prev and next false, so it keeps the note it last
				// showed.
				for(int widgetid : appWidgetIds) {
					updateWidgetId(context, intance, widgetid, false, false);
				}
			}

		}).start();

	}

	/**
	 * Returns early, leaving the widget as it was, when asked to step before the first note or
	 * past the last one.
	 */
	public void updateWidgetId(Context context, DBManager intance, int appWidgetId, boolean prev, boolean next) {

		Note note = null;
		AppWidgetManager awm = AppWidgetManager.getInstance(context);

		SharedPreferences prevNotePreference = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE); 
		// Keys are the widget id as text; -1 means nothing has been saved for this widget yet.
		int notePosition = prevNotePreference.getInt(appWidgetId + "", -1);
		int widgetnoteid = notePosition;


		Intent nextNoteIntent, prevNoteIntent;
		if(intance.mNotesList.size() > 0) {

			// The first note is the default when the saved id is -1 or is no longer in the list;
			// the prev or next step is applied only on a match, so in that case no step happens.
			note = intance.mNotesList.get(0);
			notePosition = 0;
			// Trace with ids [7, 9, 4], saved 9 and next true: the match is at i = 1, the position
			// becomes 2, note 4 is shown and the counter reads "3 / 3".
			for(int i = 0 ; i < intance.mNotesList.size(); i++) {
				if(intance.mNotesList.get(i).mNoteId != widgetnoteid)
					continue;
				note = (intance.mNotesList.get(i));
				notePosition = i;
				if(prev) {

					if(notePosition <= 0) {
						return;
					}
					note = intance.mNotesList.get(--notePosition);
				} else	if(next) {

					if(notePosition >= intance.mNotesList.size() - 1) {
						return;
					}
					note = intance.mNotesList.get(++notePosition);
				}
				break;
			}


			nextNoteIntent = new Intent(context, LargeStickyWidgetProvider.class);
			// Each intent gets a data URI built from the current time and the widget id;
			// PendingIntent matching compares data, and every widget uses request code 0, so this
			// keeps one widget's buttons from reusing another's.
			nextNoteIntent.setData(Uri.parse("http://www.a.com/" + System.currentTimeMillis() + appWidgetId)); 
			nextNoteIntent.setAction("com.prineno.stickies.SHOW_NEXT_NOTE");
			prevNoteIntent = new Intent(context, LargeStickyWidgetProvider.class);
			prevNoteIntent.setData(Uri.parse("http://www.b.com/" + System.currentTimeMillis() + appWidgetId)); 
			prevNoteIntent.setAction("com.prineno.stickies.SHOW_PREV_NOTE");

			nextNoteIntent.putExtra("noteid", note.mNoteId);
			nextNoteIntent.putExtra("appwidgetid", appWidgetId);
			prevNoteIntent.putExtra("noteid", note.mNoteId);
			prevNoteIntent.putExtra("appwidgetid", appWidgetId);

			SharedPreferences.Editor prevNoteSaver = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE).edit();
			// Saving before the views are built is what lets the next step start from this note.
			prevNoteSaver.putInt(appWidgetId + "", note.mNoteId.intValue());
			prevNoteSaver.commit();



		} else {
			// With no notes the widget is blanked, and both the add button and the content area
			// open NoteViewActivity; prev and next get no click action here.
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.large_sticky_widget);
			Intent headerIntent = new Intent(context, NoteViewActivity.class);
			headerIntent.putExtra("appwidgetid", appWidgetId);
			headerIntent.setData(Uri.parse("http://www.e.com/" + System.currentTimeMillis() + (appWidgetId*2))); 
			PendingIntent pendingHeaderIntent = PendingIntent.getActivity(context, 0, headerIntent, 0);	
			remoteView.setOnClickPendingIntent(R.id.add_note_sticky, pendingHeaderIntent);
			remoteView.setOnClickPendingIntent(R.id.widget_content, pendingHeaderIntent);

			remoteView.setTextViewText(R.id.widget_content, "");
			remoteView.setTextViewText(R.id.widget_number, "");
			remoteView.setTextViewText(R.id.widget_modified, "");
			remoteView.setViewVisibility(R.id.reminder_indicator, View.INVISIBLE);
			awm.updateAppWidget(appWidgetId, remoteView); 

			return;
		}

		// Construct the RemoteViews object
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.large_sticky_widget); 
		remoteView.setTextViewText(R.id.widget_content, note.mContent);


		SharedPreferences prefs = context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		// The font size is in sp, 18 when unset. The TextView turns it into pixels and pixelsToSp
		// turns them back, e.g. 18 sp at a scaledDensity of 2.0 gives 36 px and returns 18.0.
		int fontSize = prefs.getInt("fontsizevalue", 18);
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);



		// Measure the size through a TextView and pass it on in sp
		remoteView.setFloat(R.id.widget_content, "setTextSize", pixelsToSp(context, textView.getTextSize()));


		// The position is zero-based, so the counter shows one more, e.g. position 0 of 5 reads "1
		// / 5".
		remoteView.setTextViewText(R.id.widget_number, ((notePosition + 1) + " / " + intance.mNotesList.size()));
		Date date = new Date(note.mLastModified.longValue());
		SimpleDateFormat format = new SimpleDateFormat("h:mm a, MMM d");
		remoteView.setTextViewText(R.id.widget_modified, format.format(date));

		// Next is greyed on the last note and prev on the first, so a single note greys both.
		if(notePosition == intance.mNotesList.size() - 1 || intance.mNotesList.size() == 0) {
			remoteView.setImageViewResource(R.id.next_note, R.drawable.next_disabled);
		} else {
			remoteView.setImageViewResource(R.id.next_note, R.drawable.next_normal);
		}

		if(notePosition == 0) {
			remoteView.setImageViewResource(R.id.prev_note, R.drawable.prev_disabled);
		} else {
			remoteView.setImageViewResource(R.id.prev_note, R.drawable.prev_normal);
		} 

		Intent noteintent = new Intent(context, NoteViewActivity.class);
		noteintent.setData(Uri.parse("http://www.c.com/" + System.currentTimeMillis() + appWidgetId)); 
		noteintent.putExtra("appwidgetid", appWidgetId);
		noteintent.putExtra("id", note.mNoteId.intValue());
		PendingIntent openNotePIntent = PendingIntent.getActivity(context, 0, noteintent, 0);

		Intent noteaddintent = new Intent(context, NewNoteActivity.class);
		noteaddintent.putExtra("appwidgetid", appWidgetId);
		noteaddintent.setData(Uri.parse("http://www.d.com/" + System.currentTimeMillis() + appWidgetId)); 
		PendingIntent noteAddPIntent = PendingIntent.getActivity(context, 0, noteaddintent, 0);



		// FLAG_UPDATE_CURRENT puts the fresh extras into a matching PendingIntent that already
		// exists.
		PendingIntent prevNotePIntent = PendingIntent.getBroadcast(context, 0, prevNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent nextNotePIntent = PendingIntent.getBroadcast(context, 0,	nextNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		remoteView.setOnClickPendingIntent(R.id.widget_content, openNotePIntent);
		remoteView.setOnClickPendingIntent(R.id.prev_note, prevNotePIntent);
		remoteView.setOnClickPendingIntent(R.id.next_note, nextNotePIntent);
		remoteView.setOnClickPendingIntent(R.id.add_note_sticky, noteAddPIntent);



		if(note.mReminderEnabled == 1) {
			remoteView.setViewVisibility(R.id.reminder_indicator, View.VISIBLE);
		} else {
			remoteView.setViewVisibility(R.id.reminder_indicator, View.INVISIBLE);
		}


		// Colour ids 0 to 3 set the background and text colour; any other id keeps the layout's
		// defaults.
		if(note.mColorId == 0) {
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.sticky);
			remoteView.setTextColor(R.id.widget_content, context.getResources().getColor(R.color.yellow_text));
		} else if(note.mColorId == 1) {
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.sticky_green);
			remoteView.setTextColor(R.id.widget_content, context.getResources().getColor(R.color.green_text));
		} else if(note.mColorId == 2) {
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.sticky_blue);
			remoteView.setTextColor(R.id.widget_content, context.getResources().getColor(R.color.blue_text));
		} else if(note.mColorId == 3) {
			remoteView.setImageViewResource(R.id.widget_bg, R.drawable.sticky_pink);
			remoteView.setTextColor(R.id.widget_content, context.getResources().getColor(R.color.pink_text));
		}


		// Instruct the widget manager to update the widget
		awm.updateAppWidget(appWidgetId, remoteView); 
	}




	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Drops the saved note id of each removed widget, so the mapping holds only widgets that
		// still exist.
		SharedPreferences.Editor prevNoteSaver = context.getSharedPreferences("widget_mappings", Context.MODE_PRIVATE).edit();
		for(int i = 0 ; i < appWidgetIds.length; i++) {

			prevNoteSaver.remove(appWidgetIds[i] +  "");
			prevNoteSaver.commit();
		}


		super.onDeleted(context, appWidgetIds);
	}

	// Calculate pixels to sp unit
	public static float pixelsToSp(Context context, Float px) {
		// scaledDensity includes the user's font scale, so dividing by it undoes the TextView's
		// sp-to-pixel conversion.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px/scaledDensity;
	}



}
