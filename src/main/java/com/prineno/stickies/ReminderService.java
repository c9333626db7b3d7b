package com.prineno.stickies;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started by ReminderReceiver when a reminder's alarm fires, with the alarm's extras. It runs in
 * the foreground, shows the note's notification through ReminderReceiver.findNote, sounds the
 * alarm and announces it with REMINDER_PLAYING. It stops on REMINDER_STOP, or when started with
 * the extra "stop" (the notification's delete intent).
 */
public class ReminderService extends Service {

	private static final int FOREGROUND_ID = 1;

	private Ringtone mRingtone;

	private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mStopReceiver, new IntentFilter("com.prineno.stickies.REMINDER_STOP"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getBooleanExtra("stop", false)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, "stickies")
				.setSmallIcon(R.drawable.sticky).setContentTitle(getString(R.string.app_name)).build());

		Intent alert = new Intent("com.prineno.stickies.REMINDER_ALERT").putExtras(intent);
		if (new ReminderReceiver().findNote(this, alert) == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		if (mRingtone != null)
			mRingtone.play();
		sendBroadcast(new Intent("com.prineno.stickies.REMINDER_PLAYING"));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStopReceiver);
		if (mRingtone != null)
			mRingtone.stop();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
