/*
 * Keeps notes in a SQLite database and mirrors them in mNotesList, a list held in memory and
 * ordered by the sort option saved in the sticky_prefs preferences. One shared instance comes from
 * getIntance. startLoading or loadSynchronous fill the list through loadNotes. addNote, updateNote
 * and deleteNote write a row, then adjust and re-sort the list and broadcast an intent so screens
 * can refresh, and each opens the database and closes it before returning. updateReminders reads
 * the enabled reminders and schedules one alarm for the next one due.
 */
package com.prineno.stickies;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DBManager_old extends SQLiteOpenHelper{
	/**
	 * Set only by the one-argument constructor; used to send the broadcasts and to read the sort
	 * preference in sortNotes.
	 */
	private Context mContext;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "noteit";
	
	public static final String TABLE_NOTES = "notes";
	public static final String TABLE_FOLDERS = "folders";
	
	public static final String TABLE_TRASH="trash";
	
	public static final String COLUMN_NOTE_ID = "_id";
	public static final String COLUMN_NOTE_CONTENT = "content";
	public static final String COLUMN_FOLDER_ID = "customiconfilename";
	static final String COLUMN_FOLDER_NAME = "content";
	public static final String COLUMN_NOTE_MODIFIED = "lastmodified";
	
	public static final String COLUMN_NOTE_CREATED = "createdtime";
	public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime";
	public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled";
	public static final String COLUMN_NOTE_COLOR_ID = "colorid";
	
	/**
	 * Broadcast actions sent after the list changes; updateNote sends the added action as well.
	 */
	public static final String ACTION_NOTES_LOADED = "com.gs.note.NOTES_LOADED";
    public static final String ACTION_NOTES_ADDED = "com.gs.note.NOTES_ADDED";
    public static final String ACTION_NOTES_CHANGED = "com.gs.note.NOTES_CHANGED";
    public static final String ACTION_NOTES_DELETED = "com.gs.note.NOTES_DELETED";
    
	
	/**
	 * Every method that reads or writes the database or changes the list locks on this list, so
	 * a background load never closes the database under another call.
	 */
	public ArrayList<Note> mNotesList = new ArrayList<Note>();
	
	/**
	 * Shared instance, built lazily by getIntance and dropped by flush.
	 */
	static DBManager_old mDBManager;

	/**
	 * Leaves mContext null; getIntance uses the one-argument constructor instead.
	 */
	private DBManager_old(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	private DBManager_old(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * Returns the shared manager, building it on the first call; later calls return that same
	 * manager and ignore the context they pass.
	 */
	public static DBManager_old getIntance(Context context){
		if(mDBManager == null){
			mDBManager = new DBManager_old(context);
		}
		return mDBManager;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new database and creates every column at once, so a fresh install needs
		// no onUpgrade.
		db.execSQL("create table " + TABLE_NOTES +
                "("+COLUMN_NOTE_ID+" INTEGER PRIMARY KEY,"
                +COLUMN_NOTE_CONTENT+" TEXT,"
                +COLUMN_NOTE_MODIFIED+" LONG,"
                +COLUMN_NOTE_CREATED+" LONG,"
                +COLUMN_NOTE_REMINDER_TIME+" LONG,"
                +COLUMN_NOTE_REMINDER_ENABLED+" INTEGER,"
                +COLUMN_NOTE_COLOR_ID+" INTEGER,"
                +COLUMN_FOLDER_ID+" INTEGER)");
        db.execSQL("create table " + TABLE_FOLDERS +
        		"("+COLUMN_FOLDER_ID+" INTEGER PRIMARY KEY,"
        		+COLUMN_FOLDER_NAME+" TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		// Each column is added in its own try, so a failing alter, for instance because the column
		// already exists, is logged and the remaining ones still run. Created times are copied
		// only when this first alter succeeds, since a throw skips the copy.
		try{
			db.execSQL("alter table " + TABLE_NOTES + " add column "+COLUMN_NOTE_CREATED+" LONG");
			this.copyModifiedDates(db);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table " + TABLE_NOTES + " add column "+COLUMN_NOTE_REMINDER_TIME+" LONG");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table " + TABLE_NOTES + " add column "+COLUMN_NOTE_REMINDER_ENABLED+" INTEGER");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table " + TABLE_NOTES + " add column "+COLUMN_NOTE_COLOR_ID+" INTEGER");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void startLoading(){
		// Loads on a new thread while holding the list lock, so calls from other threads wait
		// until loading and sorting finish.
		new Thread(new Runnable() {
			public void run() {
				synchronized (mNotesList) {
					mNotesList.clear();
					loadNotes();
					sortNotes();
				}
			}
			
		}).start();
	}
	
	public void loadSynchronous(){
    	synchronized (mNotesList) {
			// Loads only when the list is empty, so a filled list is kept as is; with no stored
			// notes it queries again on each call.
			if(mNotesList == null || mNotesList.size() == 0){
				loadNotes();
				sortNotes();
			}
		}
    }
	
	// Fills the created time of every note with its last modified time
	public void copyModifiedDates(SQLiteDatabase db) {
		// Uses the database handed in rather than opening the helper, so it can run inside
		// onUpgrade.
		Cursor cursor = db.query(DBManager_old.TABLE_NOTES, 
				null, null, null, null, null, DBManager_old.COLUMN_NOTE_MODIFIED + " DESC");
		int idCol = cursor.getColumnIndexOrThrow(DBManager_old.COLUMN_NOTE_ID);
		int modifiedCol = cursor.getColumnIndexOrThrow(DBManager_old.COLUMN_NOTE_MODIFIED);
		Log.d("", " note count: " + cursor.getCount ());
		if(cursor.moveToFirst()){
			do{
				int id = cursor.getInt(idCol);
				ContentValues cv = new ContentValues();
				// The id is written back unchanged; only the created time changes, taking the
				// modified time, so a note last modified at 5000 gets created time 5000.
				cv.put(DBManager_old.COLUMN_NOTE_ID, id);
				cv.put(DBManager_old.COLUMN_NOTE_CREATED, cursor.getLong(modifiedCol));
				db.update(DBManager_old.TABLE_NOTES, cv, 
						DBManager_old.COLUMN_NOTE_ID + " = ? ", 
						new String[]{id + ""});
			}while(cursor.moveToNext ());
		}
		cursor.close();
	}
	
	/**
	 * Takes no lock itself; startLoading and loadSynchronous call it while holding the list. It
	 * replaces the list with every row, newest created first, before the caller sorts it.
	 */
	public void loadNotes(){
		SQLiteDatabase database = getReadableDatabase();
		mNotesList.clear();
		Cursor cursor = database.query(TABLE_NOTES, 
				null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
		int idColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int contentColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
		int folderColumn = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
		int lastModiedTimeColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		int reminderTimeColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		int reminderEnabledColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		int colorColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		
		// Index of the created-time column, read into mCreatedTime below.
		int idCol = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		
		Log.d("", " note count: " + cursor.getCount ());
		if(cursor.moveToFirst()){
			do{
				Note note = new Note();
				note.mNoteId = cursor.getInt(idColumn);
				note.mContent = cursor.getString(contentColumn);
				note.mFolderId = cursor.getInt(folderColumn);
				note.mLastModified = cursor.getLong(lastModiedTimeColumn);
				note.mReminderTime = cursor.getLong(reminderTimeColumn);
				note.mReminderEnabled = cursor.getInt(reminderEnabledColumn);
				note.mColorId = cursor.getInt(colorColumn);
				note.mCreatedTime = cursor.getLong(idCol);
				mNotesList.add(note);
			}while(cursor.moveToNext());
		}
		cursor.close();
		// The database is closed after each load; the next call reopens it through
		// getReadableDatabase or getWritableDatabase.
		database.close();
		
		// Sent before the caller's sortNotes runs.
		mContext.sendBroadcast(new Intent(ACTION_NOTES_LOADED));
	}
	
	public void addNote(Note note){
		ContentValues cv = new ContentValues();
		// An id of 0 is left out so SQLite assigns the next row id to the INTEGER PRIMARY KEY; any
		// other id is stored as given.
		if(note.mNoteId != 0) cv.put(COLUMN_NOTE_ID, note.mNoteId);
		cv.put(COLUMN_NOTE_CONTENT, note.mContent);
		cv.put(COLUMN_FOLDER_ID, note.mFolderId);
		cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
		cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
		cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);

		long currentime = System.currentTimeMillis();
		// The note object gets the same times as the stored row: any the caller supplied, else now.
		if (note.mLastModified == -1) note.mLastModified = currentime;
		if (note.mCreatedTime == -1) note.mCreatedTime = currentime;
		cv.put(COLUMN_NOTE_MODIFIED, note.mLastModified);
		cv.put(COLUMN_NOTE_CREATED, note.mCreatedTime);
		
		synchronized (mNotesList) {
			SQLiteDatabase database = getWritableDatabase();
			// insert returns the new row id as a long, narrowed here to int, or -1 on failure.
			int id = (int) database.insert(TABLE_NOTES, null, cv);
			database.close();
			// A failed insert (-1) adds nothing to the list and announces nothing.
			if (id == -1) return;
			note.mNoteId = id;
			// Added at the front, then moved to wherever the saved sort option places it.
			mNotesList.add(0, note);
			sortNotes();
		}
		// Sent after the lock is released.
		mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Writes every editable field to the row with the note's id and stamps the modified time with
	 * now; the list is not searched, so the re-sort moves this note only if the same object is
	 * already in the list.
	 */
	public void updateNote(Note note){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NOTE_CONTENT, note.mContent);
		cv.put(COLUMN_FOLDER_ID, note.mFolderId);
		cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
		cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
		cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
		cv.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
		note.mLastModified = System.currentTimeMillis();
		
		synchronized (mNotesList) {
			SQLiteDatabase database = getWritableDatabase();
			int i = database.update(TABLE_NOTES, cv, 
					COLUMN_NOTE_ID + " = ? ", 
					new String[]{note.mNoteId + ""});
			// Logs how many rows matched; 0 means no row had this id.
			Log.d("", "UN: "+ i);
			database.close();

			sortNotes();
		}
		
		mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Clears the enabled flag in the row only; the note object and the list keep their values and
	 * no broadcast is sent.
	 */
	public void disableReminder(Note note){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
		
		int i;
		synchronized (mNotesList) {
			SQLiteDatabase database = getWritableDatabase();
			i = database.update(TABLE_NOTES, cv, 
					COLUMN_NOTE_ID + " = ? ", 
					new String[]{note.mNoteId + ""});
			Log.d("", "DR: "+ i);
			database.close();
		}
	}
	
	/**
	 * Deletes the row with the note's id, removes the first list entry with that id, and returns
	 * the number of rows deleted, 0 when none matched; the deleted broadcast is sent either way.
	 */
	public int deleteNote(Note note){
		int index = 0;
		int deletedCount;
		synchronized (mNotesList) {
			SQLiteDatabase database = getWritableDatabase();
			deletedCount = database.delete(TABLE_NOTES, 
					COLUMN_NOTE_ID + " = ? ", new String[]{note.mNoteId + ""});
			for (index = 0; index < mNotesList.size(); index++) {
				if(mNotesList.get(index).mNoteId == note.mNoteId){
					mNotesList.remove(index);
					break;
				}
			}
			database.close();
		}
		mContext.sendBroadcast(new Intent(ACTION_NOTES_DELETED));
		return deletedCount;
	}
	
	/**
	 * Drops the shared instance along with its list and context; the next getIntance call builds a
	 * new manager with an empty list.
	 */
	public void flush(){
		mNotesList.clear();
		mContext = null;
		mNotesList = null;
		mDBManager = null;
	}
	
	// Schedules an alarm for the earliest enabled reminder that is still in the future
	public void updateReminders(Context context) {
		synchronized (mNotesList) {
			SQLiteDatabase database = this.getReadableDatabase();
			String selection = COLUMN_NOTE_REMINDER_ENABLED + "=?";
			// Only rows whose enabled flag is 1, earliest reminder first.
			Cursor cursor = database.query(TABLE_NOTES, 
					new String[]{COLUMN_NOTE_ID, COLUMN_NOTE_REMINDER_TIME}, 
					selection, 
					new String[] {"1"},
					null, 
					null, 
					COLUMN_NOTE_REMINDER_TIME + " ASC");
			Log.d("", "no. of active alerts " + cursor.getCount());
			if (cursor != null && cursor.moveToFirst()) {
		        do {
		            int idIndex     = cursor.getColumnIndex(COLUMN_NOTE_ID);
		            long time   = cursor.getLong(cursor.getColumnIndex(COLUMN_NOTE_REMINDER_TIME));
		            int id = cursor.getInt(idIndex);
		            // Past reminders are skipped and the loop stops at the first future one; at
		            // now 1000 with reminders at 500, 2000 and 3000 the alarm is set for 2000.
		            // With none in the future no alarm is set or cancelled.
		            if(System.currentTimeMillis() < time){
		            	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		            	Intent i = new Intent("com.prineno.stickies.REMINDER_ALERT");
		            	i.putExtra("id", id);
		            	// The action and request code 0 are the same on every call, and extras do
		            	// not count when PendingIntents are matched, so this replaces any earlier
		            	// reminder alarm and one at most stays scheduled.
		            	PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		            	am.cancel(pi);
		            	am.set(AlarmManager.RTC_WAKEUP, time, pi);
		            	Log.d("", "------> next reminder set at : "+ time);
		            	break;
		            }
		        } while (cursor.moveToNext());
		    }
			cursor.close();
			database.close();
		}
	}
	
	/**
	 * Reorders the list in place by the saved sort_option, default 1: 0 groups by colour id
	 * ascending with newest created first inside each colour, 1 is newest created first, 2 newest
	 * modified first, 3 by content text. Any other value leaves the order unchanged.
	 */
	public void sortNotes(){
		int saved_sort_option = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
			    .getInt("sort_option", 1); 
		if(saved_sort_option == 0){
			Collections.sort(mNotesList, new CreationDateComparator());
			// Collections.sort is stable, so this second pass keeps the creation order inside each
			// colour; notes (colour 2, created 9), (1, 5), (2, 7) end as (1, 5), (2, 9), (2, 7).
			Collections.sort(mNotesList, new ColorComparator());
		}else  if(saved_sort_option == 1){
			Collections.sort(mNotesList, new CreationDateComparator());
		}else if(saved_sort_option == 2){
			Collections.sort(mNotesList, new ModifiedDateComparator());
		}else if(saved_sort_option == 3){
			Collections.sort(mNotesList, new AlphaComparator());
		}
	}
	
	/**
	 * The larger created time sorts first, so the newest note leads; equal times compare as 0.
	 */
	class CreationDateComparator implements Comparator<Note>{
		@Override
		public int compare(Note object1, Note object2) {
			if(object1.mCreatedTime < object2.mCreatedTime)
				return 1;
			else if(object1.mCreatedTime > object2.mCreatedTime)
				return -1;
			return 0;
		}
	}
	
	class ColorComparator implements Comparator<Note>{
		@Override
		public int compare(Note object1, Note object2) {
			if(object1.mColorId < object2.mColorId)
				return -1;
			else if(object1.mColorId > object2.mColorId)
				return 1;
			return 0;
		}
	}
	
	/**
	 * Same descending rule, applied to the last modified time.
	 */
	class ModifiedDateComparator implements Comparator<Note>{
		@Override
		public int compare(Note object1, Note object2) {
			if(object1.mLastModified < object2.mLastModified)
				return 1;
			else if(object1.mLastModified > object2.mLastModified)
				return -1;
			return 0;
		}
	}
	
	class AlphaComparator implements Comparator<Note>{
		public int compare(Note object1, Note object2) {
			// String.compareTo compares UTF-16 code units, so it is case-sensitive and every
			// upper-case ASCII letter sorts before any lower-case one: "Zoo" comes before "apple".
			return object1.mContent.compareTo(object2.mContent);
		}
	}

	/**
	 * Empties both tables and the list in one locked step; no broadcast is sent.
	 */
	public void deleteAllAnotes() {
		synchronized (mNotesList) {
			SQLiteDatabase database = this.getWritableDatabase();
			database.delete(TABLE_NOTES, null, null);
			database.delete(TABLE_FOLDERS, null, null);
			mNotesList.clear();
			database.close();
		}
	}
	
}
