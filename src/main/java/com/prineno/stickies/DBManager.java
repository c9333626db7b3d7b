/*
 * Stores notes, trashed notes and folder labels in one SQLite database and mirrors the live notes
 * and labels in the public lists mNotesList and mTagsList. One shared helper, returned by
 * getIntance, serves every caller. The note and label operations take mLock, open the database,
 * run one or a few statements, close it, then patch the lists so they match the stored rows.
 * Deleting copies a note row into the trash table and undeleting copies it back; loadTrash prunes
 * and reads that table. A note's tag ids live in one text column as ids each followed by '|',
 * written by joinIds and read by splitIds.
 */
package com.prineno.stickies;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate when the database file is first
 * created and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class DBManager extends SQLiteOpenHelper {

	/**
	 * Raising this makes the framework run onUpgrade on existing databases; only the folder reset
	 * inside onUpgrade looks at which old version it came from.
	 */
	private static final int DATABASE_VERSION = 4;

    public static final String DATABASE_NAME = "noteit";

    public static final String TABLE_FOLDERS = "folders";
    /**
     * The folders table never uses this constant; there folders are keyed by COLUMN_NOTE_ID. In
     * notes and trash it holds one integer per note, separate from the tag list in
     * COLUMN_REAL_FOLDER_ID.
     */
    public static final String COLUMN_FOLDER_ID = "customiconfilename"; // note's folder id (integer)
    /**
     * Same string as COLUMN_NOTE_CONTENT, so both the folders and the notes tables have a column
     * of that name.
     */
    public static final String COLUMN_FOLDER_NAME = "content"; // folder name
    
    public static final String TABLE_NOTES = "notes";
    public static final String COLUMN_NOTE_ID = "_id"; 	    // integer primary key. Note ID
    public static final String COLUMN_NOTE_CONTENT = "content"; // note content
    public static final String COLUMN_NOTE_MODIFIED = "lastmodified"; // last modified long 
    public static final String COLUMN_NOTE_CREATED = "createdtime"; // created time long 
    public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime"; // reminder time long 
    public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled"; // reminder to fire or not integer (1 or 0)
    public static final String COLUMN_NOTE_COLOR_ID = "colorid"; // color index, integer
    /**
     * Written by joinIds and read back by splitIds; an empty tag list is stored as an empty
     * string, and a null column reads back as no tags.
     */
    public static final String COLUMN_REAL_FOLDER_ID = "folderid"; // tag ids joined with '|', e.g. 2|4|5|
   
    /**
     * Same columns as notes. deleteNote copies a row here, undeleteNote copies it back, and
     * loadTrash deletes rows whose modified time is too old.
     */
    public static final String TABLE_TRASH = "trash";

    /**
     * Sent with sendBroadcast after the matching operation; ACTION_NOTES_ADDED also follows
     * updateNote and undeleteNote, not only new notes.
     */
    public static final String ACTION_NOTES_DELETED = "com.gs.note.NOTES_DELETED";
    public static final String ACTION_NOTES_ADDED = "com.gs.note.NOTES_ADDED";
    public static final String ACTION_NOTES_LOADED = "com.gs.note.NOTES_LOADED";
    public static final String ACTION_NOTES_CHANGED = "com.gs.note.NOTES_CHANGED";

    /**
     * Created lazily by getIntance and set back to null by flush, after which the next getIntance
     * builds a new helper.
     */
    static DBManager mDBManager = null;
    /**
     * Used for broadcasts and for the sort preference; loadNotes, addNote, deleteNote and
     * sortNotes skip that step when it is null.
     */
    private Context mContext;

    /**
     * Live notes, refilled by loadNotes and kept in step by addNote, deleteNote and undeleteNote.
     * It is cleared and refilled rather than reassigned, so a reference taken earlier sees the new
     * contents.
     */
    public ArrayList<Note> mNotesList = new ArrayList<Note>();
    /**
     * Only deleteTrashNote touches it here; loadTrash returns a fresh list rather than filling
     * this one.
     */
    public ArrayList<Note> mTrashList = new ArrayList<Note>();
    /**
     * Folder labels, refilled by loadNotes and getNote and resorted by name after each tag change.
     */
    public ArrayList<Label> mTagsList = new ArrayList<Label>();

    /**
     * Serialises database access and list changes between the loader thread and other callers.
     * loadNotes takes it again while startLoading or loadSynchronous already holds it, which Java
     * monitors allow because they are re-entrant.
     */
    private Object mLock = new Object();

    /**
     * Passes its arguments through and leaves mContext null; getIntance uses the other
     * constructor.
     */
    private DBManager (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    	super(context, name, factory, version);
    }
    
    private DBManager (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Returns the shared helper, creating it with the first context given. Later contexts are
     * ignored while one is stored, so the first caller's context is the one used for broadcasts
     * and preferences.
     */
    public static DBManager getIntance(Context context){
        if(mDBManager == null){
            mDBManager = new DBManager(context);
        }
        // Recreates the notes list if a caller set the public field to null, so it is non-null
        // after this call.
        if(mDBManager.mNotesList == null)
            mDBManager.mNotesList = new ArrayList<Note>();
        if(mDBManager.mContext == null)
            mDBManager.mContext = context;
        return mDBManager;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY, so SQLite assigns the next rowid when an insert leaves it
        // out, as addNote does for a note with id 0.
        String createNotesTable = "create table " + TABLE_NOTES + "(" +
        COLUMN_NOTE_ID + " INTEGER PRIMARY KEY," +
        COLUMN_NOTE_CONTENT + " TEXT," +
        COLUMN_REAL_FOLDER_ID + " TEXT," +
        COLUMN_NOTE_MODIFIED + " LONG," +
        COLUMN_NOTE_CREATED + " LONG," +
        COLUMN_NOTE_REMINDER_TIME + " LONG," +
        COLUMN_NOTE_REMINDER_ENABLED + " INTEGER," + 
        COLUMN_NOTE_COLOR_ID + " INTEGER," +
        COLUMN_FOLDER_ID + " INTEGER)";
        db.execSQL(createNotesTable);
        
        // No AUTOINCREMENT here, so a note keeps its id when moved into and out of the trash.
        createNotesTable = "create table " + TABLE_TRASH + "(" +
                COLUMN_NOTE_ID + " INTEGER PRIMARY KEY," +
                COLUMN_NOTE_CONTENT + " TEXT," +
                COLUMN_REAL_FOLDER_ID + " TEXT," +
                COLUMN_NOTE_MODIFIED + " LONG," +
                COLUMN_NOTE_CREATED + " LONG," +
                COLUMN_NOTE_REMINDER_TIME + " LONG," +
                COLUMN_NOTE_REMINDER_ENABLED + " INTEGER," + 
                COLUMN_NOTE_COLOR_ID + " INTEGER," +
                COLUMN_FOLDER_ID + " INTEGER)";
         db.execSQL(createNotesTable);
        
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted folders, so a new folder always
        // gets the highest id, which addTag relies on when reading the id back.
        String createFoldersTable = "create table " + TABLE_FOLDERS + "(" +
                COLUMN_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_FOLDER_NAME + " TEXT)";
        db.execSQL(createFoldersTable);
        
		 // import a backup from external storage if one exists
		 File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Notepad" + "/" + DATABASE_NAME);
	     
	     // Imports only when external storage is mounted and the file exists. Failures inside
	     // importBackup are caught there, so onCreate still finishes with the tables it created,
	     // empty or partly filled.
	     if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && f.exists() == true)
	     {	
	           // Opened read-only; importBackup closes it when it is done, also after a failure.
	           SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	           // The rows go in through the db handle the framework passed to onCreate, so they
	           // land in the tables just created.
	           importBackup(sqldb, db);
	     }
	}

	/**
	 * Copies notes, trash and folders from a backup database into db, keeping their ids. Each row
	 * is inserted on its own and a failing insert is only printed, so one bad row does not stop
	 * the rest. Trash and folders have their own try blocks, so a backup without them still yields
	 * its notes, but a missing notes column aborts the whole import. The finally block closes
	 * sqldb, so callers must not use it afterwards.
	 */
	public void importBackup(SQLiteDatabase sqldb, SQLiteDatabase db) 
	{
		 // read table notes
		Cursor cNotes = null;
		try 
		{
			 cNotes = sqldb.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
			  
			  int iNoteId = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_ID);
			  int iNoteContent = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
			  int iNoteFolderId = cNotes.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
			  int iNoteLastModified = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
			  int iNoteReminderTime = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		      int iNoteReminderEnabled = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		      int iColorId = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		      int iCreatedTime = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		      // getColumnIndex returns -1 instead of throwing, so backups without the tag column
		      // can still be read; that -1 picks the branch below.
		      int iRealFolderId = cNotes.getColumnIndex(COLUMN_REAL_FOLDER_ID);
		      
		      Log.d("987", " note count: " + cNotes.getCount());
				
				if (cNotes.moveToFirst()) {
					do {
						// Get the field values
						ContentValues cv = new ContentValues();
						cv.put(COLUMN_NOTE_ID, cNotes.getInt(iNoteId));
						// With the tag column present, its text is copied too; otherwise the
						// column is left out and reads back as null, which splitIds turns into an
						// empty list.
						if(iRealFolderId != -1)
						{
							cv.put(COLUMN_NOTE_CONTENT,cNotes.getString(iNoteContent));
							cv.put(COLUMN_FOLDER_ID, cNotes.getInt(iNoteFolderId));
							cv.put(COLUMN_NOTE_MODIFIED, cNotes.getLong(iNoteLastModified));
							cv.put(COLUMN_NOTE_REMINDER_TIME, cNotes.getLong(iNoteReminderTime));
							cv.put(COLUMN_NOTE_REMINDER_ENABLED, cNotes.getInt(iNoteReminderEnabled));
							cv.put(COLUMN_NOTE_COLOR_ID, cNotes.getInt(iColorId));
							cv.put(COLUMN_NOTE_CREATED, cNotes.getLong(iCreatedTime));
							cv.put(COLUMN_REAL_FOLDER_ID,cNotes.getString(iRealFolderId));
						} else
						{
							cv.put(COLUMN_NOTE_CONTENT,cNotes.getString(iNoteContent));
							cv.put(COLUMN_FOLDER_ID, cNotes.getInt(iNoteFolderId));
							cv.put(COLUMN_NOTE_MODIFIED, cNotes.getLong(iNoteLastModified));
							cv.put(COLUMN_NOTE_REMINDER_TIME, cNotes.getLong(iNoteReminderTime));
							cv.put(COLUMN_NOTE_REMINDER_ENABLED, cNotes.getInt(iNoteReminderEnabled));
							cv.put(COLUMN_NOTE_COLOR_ID, cNotes.getInt(iColorId));
							cv.put(COLUMN_NOTE_CREATED, cNotes.getLong(iCreatedTime));							
						}
						
						// SQLiteDatabase.insert logs a constraint failure, such as a duplicate
						// _id, and returns -1 rather than throwing; the catch covers anything
						// else.
						try {
							db.insert(TABLE_NOTES, null, cv);
						} catch (Exception e) { e.printStackTrace(); }
						
					} while (cNotes.moveToNext());
				}  
				// Closed here so the variable can be reused for the trash query; the finally block
				// closes it again only if a later step left it open.
				cNotes.close();
				
				// now trash
				try 
				{
					// A backup without a trash table throws here; the catch just below keeps the
					// folder step running.
					cNotes = sqldb.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
					  
					  iNoteId = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_ID);
					  iNoteContent = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
					  iNoteFolderId = cNotes.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
					  iNoteLastModified = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
					  iNoteReminderTime = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
				      iNoteReminderEnabled = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
				      iColorId = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
				      iCreatedTime = cNotes.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
				      iRealFolderId = cNotes.getColumnIndex(COLUMN_REAL_FOLDER_ID);  
					if (cNotes.moveToFirst()) {
						do {
							ContentValues cv = new ContentValues();
							cv.put(COLUMN_NOTE_ID, cNotes.getInt(iNoteId));
							if(iRealFolderId != -1)
							{
								cv.put(COLUMN_NOTE_CONTENT,cNotes.getString(iNoteContent));
								cv.put(COLUMN_FOLDER_ID, cNotes.getInt(iNoteFolderId));
								cv.put(COLUMN_NOTE_MODIFIED, cNotes.getLong(iNoteLastModified));
								cv.put(COLUMN_NOTE_REMINDER_TIME, cNotes.getLong(iNoteReminderTime));
								cv.put(COLUMN_NOTE_REMINDER_ENABLED, cNotes.getInt(iNoteReminderEnabled));
								cv.put(COLUMN_NOTE_COLOR_ID, cNotes.getInt(iColorId));
								cv.put(COLUMN_NOTE_CREATED, cNotes.getLong(iCreatedTime));
								cv.put(COLUMN_REAL_FOLDER_ID,cNotes.getString(iRealFolderId));
							} else
							{
								cv.put(COLUMN_NOTE_CONTENT,cNotes.getString(iNoteContent));
								cv.put(COLUMN_FOLDER_ID, cNotes.getInt(iNoteFolderId));
								cv.put(COLUMN_NOTE_MODIFIED, cNotes.getLong(iNoteLastModified));
								cv.put(COLUMN_NOTE_REMINDER_TIME, cNotes.getLong(iNoteReminderTime));
								cv.put(COLUMN_NOTE_REMINDER_ENABLED, cNotes.getInt(iNoteReminderEnabled));
								cv.put(COLUMN_NOTE_COLOR_ID, cNotes.getInt(iColorId));
								cv.put(COLUMN_NOTE_CREATED, cNotes.getLong(iCreatedTime));							
							}
							
							try {
								db.insert(TABLE_TRASH, null, cv);
							} catch (Exception e) { e.printStackTrace(); }
						} while (cNotes.moveToNext());
					}  
					cNotes.close();
				} catch (Exception e) { Utils.Log(e.getMessage()); e.printStackTrace();  }
				 
				
				// now folders
				 try 
				 {
					 // Folder ids are copied along with the names, so the ids stored in the
					 // imported notes' tag lists match the same folders.
					 Cursor cFolders = sqldb.query(TABLE_FOLDERS, null, null, null, null, null, null);
						
				      int iFolderId = cFolders.getColumnIndexOrThrow(COLUMN_NOTE_ID);
				      int iFolderName = cFolders.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
				      
				      if (cFolders.moveToFirst()) {
							do {

							  ContentValues cv = new ContentValues();
							  cv.put(COLUMN_NOTE_ID, cFolders.getInt(iFolderId));
							  cv.put(COLUMN_FOLDER_NAME, cFolders.getString(iFolderName));
							  
							  try {
								  	db.insert(TABLE_FOLDERS, null, cv);
								} catch (Exception e) { e.printStackTrace(); }
							  
							} while (cFolders.moveToNext());
				      }  
				      cFolders.close();
				 } catch (Exception e) { Utils.Log(e.getMessage()); e.printStackTrace(); }
				 
	    } catch (Exception e) 
	    { 
	    	Utils.Log(e.getMessage());
	    	e.printStackTrace();
	    } finally {
	    	// Closes a cursor left open when an exception broke out of a loop, including the trash
	    	// cursor, since it reuses this variable.
	    	if (cNotes != null && !cNotes.isClosed()) cNotes.close();
	    	sqldb.close();
	    }
	}
    
	/**
	 * Tries every schema step whatever oldVersion is. Each ALTER or CREATE has its own try, so a
	 * step that fails because the column or table already exists is printed and skipped and the
	 * later steps still run. Only the folder reset depends on oldVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_CREATED + " LONG");
            // Reached only when the ALTER succeeded, because a failure jumps to the catch;
            // existing notes then get a created time equal to their last modified time.
            copyModifiedDates(db);
        } catch (Exception e){ e.printStackTrace();
        }

        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_TIME + " LONG");
        } catch (Exception e){ e.printStackTrace();
        }

        //enabled or disabled
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER");
        } catch (Exception e) { e.printStackTrace();
        }
        
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_COLOR_ID + " INTEGER");
        } catch (Exception e) { e.printStackTrace();
        }

        // This trash layout has no tag column; the ALTER further down adds it whether the table
        // was just created or already existed.
        String createTrashTable = "create table " + TABLE_TRASH + "(" +
                COLUMN_NOTE_ID + " INTEGER PRIMARY KEY," +
                COLUMN_NOTE_CONTENT + " TEXT," +
                COLUMN_NOTE_MODIFIED + " LONG," +
                COLUMN_NOTE_CREATED + " LONG," +
                COLUMN_NOTE_REMINDER_TIME + " LONG," +
                COLUMN_NOTE_REMINDER_ENABLED + " INTEGER," +
                COLUMN_NOTE_COLOR_ID + " INTEGER," +
                COLUMN_FOLDER_ID + " INTEGER)";
        try {
            //Trash feature
            db.execSQL(createTrashTable);
        } catch (Exception e){ e.printStackTrace();
        }

        try {
            // Rows that predate this column hold null until saved again, which splitIds reads as
            // no tags.
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_REAL_FOLDER_ID + " TEXT");
        } catch (Exception e)
        { 
        	e.printStackTrace();
        }
        
        try {
            db.execSQL("alter table " + TABLE_TRASH + " add column " + COLUMN_REAL_FOLDER_ID + " TEXT");
        } catch (Exception e)
        { 
        	e.printStackTrace(); 
        }
        
        // A version-3 database has its folders table dropped and rebuilt, so its old folders are
        // lost, then four default names are added.
        if(oldVersion == 3){
        	try {
        		db.execSQL("drop table " + TABLE_FOLDERS);
        		
        		   String createFoldersTable = "create table " + TABLE_FOLDERS + "(" +
        		     COLUMN_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
        		      COLUMN_FOLDER_NAME + " TEXT)";
        		      db.execSQL(createFoldersTable);

        		// One ContentValues is reused: each put replaces the name, so each insert writes a
        		// single new row, and the autoincrement ids follow insertion order.
        		ContentValues cv = new ContentValues();
        		cv.put(COLUMN_FOLDER_NAME, "Work");
        		db.insert(TABLE_FOLDERS, null, cv);
        		cv.put(COLUMN_FOLDER_NAME, "Personal");
        		db.insert(TABLE_FOLDERS, null, cv);
        		cv.put(COLUMN_FOLDER_NAME, "ToDo");
        		db.insert(TABLE_FOLDERS, null, cv);
        		cv.put(COLUMN_FOLDER_NAME, "Inspiration");
        		db.insert(TABLE_FOLDERS, null, cv);
        	} catch (Exception e) { e.printStackTrace();}
        }
	}

	/**
	 * Reloads on a new background thread and returns at once. Callers learn it finished from
	 * ACTION_NOTES_LOADED, which loadNotes sends before sortNotes reorders the list.
	 */
	public void startLoading() {
        // Creating the list before the thread starts lets callers hold a reference to it right
        // away.
        if(mNotesList == null)
            mNotesList = new ArrayList<Note>();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized(mLock) {
                            if(mNotesList != null)
                                mNotesList.clear();
                            loadNotes();
                            sortNotes();
                        }
                    }
                }
        ).start();
    }

    /**
     * Loads on the calling thread, but only when the list is empty. A second call after a load
     * that found notes does nothing; with no notes stored, every call queries again.
     */
    public void loadSynchronous(){
        if(mNotesList == null)
            mNotesList = new ArrayList<Note>();
        synchronized(mLock) {
            if(mNotesList == null || mNotesList.size() == 0){
                loadNotes();
                sortNotes();
            }
        }
    }

    // fills the created time of existing notes with their last modified time
    public void copyModifiedDates(SQLiteDatabase db){
		// Works on the handle onUpgrade passes in and leaves it open, since the upgrade still owns
		// that connection.
		Cursor c = db.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_MODIFIED + " DESC");
		int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int modified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		Log.d("", " note count: " + c.getCount());
		
		if (c.moveToFirst()) {
		    do 
		    {
		    	int i = c.getInt(id);
		    	ContentValues val = new ContentValues();
				val.put(COLUMN_NOTE_ID, i);
				val.put(COLUMN_NOTE_CREATED, c.getLong(modified));
		    	String where = COLUMN_NOTE_ID + " = ? ";
		    	String[] whereArgs = new String[]{ "" + i };
		    	// Each row is updated by its own id, so a note with id 7 modified at time T ends
		    	// up with created time T.
		    	db.update(TABLE_NOTES, val, where, whereArgs);
		    } while (c.moveToNext());
		  } 
		c.close();
	}

    /**
     * Rebuilds mNotesList from the notes table, newest created first, and mTagsList from the
     * folders table in name order, then closes the database and broadcasts ACTION_NOTES_LOADED. It
     * takes mLock itself, so it works when called directly or from the loaders. Unlike the backup
     * import, it requires the tag column and throws if it is missing.
     */
    public void loadNotes(){
        synchronized(mLock) {
            SQLiteDatabase db = getReadableDatabase();

            if (mNotesList == null) {
                mNotesList = new ArrayList<Note>();
            }
            mNotesList.clear();
            Cursor c = db.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
            int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int content = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int realFolderId = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int msTime = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorid = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdtime = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);

            Log.d("ABCD", " note count: " + c.getCount());

            if (c.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.mNoteId = c.getInt(id);
                    note.mContent = c.getString(content);
                    note.mFolderId = c.getInt(folderId);
                    note.mLastModified = c.getLong(msTime);
                    note.mReminderTime = c.getLong(reminderTime);
                    note.mReminderEnabled = c.getInt(reminderEnabled);
                    note.mColorId = c.getInt(colorid);
                    note.mCreatedTime = c.getLong(createdtime);
                    // splitIds turns "2|4|5|" into [2, 4, 5] and a null column into an empty list,
                    // so loaded notes never have a null mTagIds.
                    note.mTagIds = splitIds(c.getString(realFolderId));
                    mNotesList.add(note);
                } while (c.moveToNext());
            }
            c.close();

            if(mTagsList == null)
                mTagsList = new ArrayList<Label>();
            // Cleared before the query so a rebuilt or empty folders table leaves no old labels
            // behind.
            mTagsList.clear();
            //------
            Cursor cursor = db.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");

            int tagid = cursor.getColumnIndex(COLUMN_NOTE_ID);
            int tagname = cursor.getColumnIndex(COLUMN_FOLDER_NAME);

            Log.d("ABCD", " tag count: " + cursor.getCount());
            
            // getColumnIndex gives -1 for a missing column; then the folders table is dropped and
            // rebuilt empty, and the tag list stays empty for this load.
            if(tagid == -1 || tagname == -1){
	            // folders table has an unexpected layout, recreate it
	            try {
	                  db.execSQL("drop table " + TABLE_FOLDERS);
	                  String createFoldersTable = "create table " + TABLE_FOLDERS + "(" +
	                		  COLUMN_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
	                          COLUMN_FOLDER_NAME + " TEXT)";
	                  db.execSQL(createFoldersTable);
	  			} catch (Exception e) {e.printStackTrace();}
            } else
            {
	            if (cursor.moveToFirst()) {
	                do {
	                    Label label;
	                    int id2 = cursor.getInt(tagid);
	                    String text = cursor.getString(tagname);
	                    label = new Label(id2, text);
	                    mTagsList.add(label);
	                } while (cursor.moveToNext());
	            }
	            cursor.close();
            }
            
            // Closing ends the helper's cached connection; the next getReadableDatabase or
            // getWritableDatabase call opens a new one.
            db.close();
            if(mContext != null)
                mContext.sendBroadcast(new Intent(ACTION_NOTES_LOADED));
        }
    }

    /**
     * Stores a new note, puts it at the head of mNotesList and resorts, then broadcasts
     * ACTION_NOTES_ADDED after leaving the lock. The note object itself gets the assigned id and
     * any filled-in times, so the caller's reference matches the stored row.
     */
    public void addNote(Note note){
        synchronized(mLock) {
        	ContentValues cv = new ContentValues();
            // only pass an explicit id when the note has one, otherwise let the database assign it
        	if(note.mNoteId != 0)
        	   cv.put(COLUMN_NOTE_ID, note.mNoteId);
            cv.put(COLUMN_NOTE_CONTENT, note.mContent);
            cv.put(COLUMN_FOLDER_ID, note.mFolderId);
            // joinIds walks mTagIds, so the note must carry a tag list, even an empty one.
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
            cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
            cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);

            long currentTime = System.currentTimeMillis();
            // -1 in either time field means "use now"; the in-memory note gets the same times as
            // the stored row.
            if (note.mLastModified == -1) note.mLastModified = currentTime;
            if (note.mCreatedTime == -1) note.mCreatedTime = currentTime;
            cv.put(COLUMN_NOTE_MODIFIED, note.mLastModified);

            cv.put(COLUMN_NOTE_CREATED, note.mCreatedTime);

            SQLiteDatabase db = getWritableDatabase();

            // Insert returns the new row id, or -1 on failure, which then becomes the note id; the
            // value is narrowed to int. A note that was not stored is not listed.
            int rowId = (int)db.insert(TABLE_NOTES, null, cv);

            db.close();
            // For example, re-adding a note whose explicit id already exists makes the insert
            // fail, so its id becomes -1.
            note.mNoteId = rowId;
            if(mNotesList != null && rowId != -1)
                mNotesList.add(0, note); // add at top of list
            // With the default creation-date order, a note just stamped with the current time
            // stays first after sorting.
            sortNotes();
        }
        if(mContext != null) {
            mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
        }
    }

    /**
     * Inserts a folder by name, letting AUTOINCREMENT pick the id, then reads the highest _id back
     * as the new label's id and returns it. mLock keeps other inserts made through this class from
     * landing between the insert and the read.
     */
    public int addTag(Label label){
        synchronized(mLock) {
        	String table = TABLE_FOLDERS;
            SQLiteDatabase db = getWritableDatabase();

            ContentValues val = new ContentValues();
            val.put(COLUMN_FOLDER_NAME, label.mName);

            db.insert(table, null, val);
            
            // the newest folder has the highest id
            Cursor cursor = db.query(TABLE_FOLDERS, new String[] {COLUMN_NOTE_ID}, null, null, null, null, COLUMN_NOTE_ID + " DESC");

            int tagid = cursor.getColumnIndex(COLUMN_NOTE_ID);

            // The body breaks after the first row, so only the highest id is read.
            if (cursor.moveToFirst()) {
                do {
                    label.mId = cursor.getInt(tagid);
                    break;
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();

            mTagsList.add(label);
            Collections.sort(mTagsList, new TagComparator());
        }
        return label.mId;
    }
    
    /**
     * Inserts a folder under the label's own id, as when restoring, then adds the label to
     * mTagsList and returns the id it was given.
     */
    public int importTag(Label label){
        synchronized(mLock) {
        String table = TABLE_FOLDERS;
            SQLiteDatabase db = getWritableDatabase();

            ContentValues val = new ContentValues();
            val.put(COLUMN_NOTE_ID, label.mId);
            val.put(COLUMN_FOLDER_NAME, label.mName);

            db.insert(table, null, val);
          
            db.close();
            
            mTagsList.add(label);
            Collections.sort(mTagsList, new TagComparator());
        }
        return label.mId;
    }

    /**
     * Renames the folder with this id in the table and in the cached label with the same id, then
     * resorts by name; an id not in the list changes only the table.
     */
    public void updateTag(Label label){
        synchronized(mLock) {
            String table = TABLE_FOLDERS;
            SQLiteDatabase db = getWritableDatabase();

            ContentValues val = new ContentValues();
            val.put(COLUMN_FOLDER_NAME, label.mName);


            db.update(table, val, COLUMN_NOTE_ID + " = ?", new String[]{"" + label.mId});
            db.close();

            // The name is copied into the cached Label instead of replacing the object, so views
            // holding that object see the new name.
            for (Label label1 : mTagsList)
                if (label1.mId == label.mId) {
                    label1.mName = label.mName;
                    break;
                }

            Collections.sort(mTagsList, new TagComparator());
        }
    }   

    /**
     * Deletes the folder row, strips its id from note and trash tag lists through cleanLabelId on
     * the same open connection, then drops the label from mTagsList. Returns the number of folder
     * rows deleted, 0 for an unknown id; the stripping runs either way.
     */
    public int deleteTag(Label label){
        int ret;
        synchronized(mLock) {
            String table = TABLE_FOLDERS;
            SQLiteDatabase db = getWritableDatabase();

            ret = db.delete(table, COLUMN_NOTE_ID + " = ? ", new String[]{"" + label.mId});

            cleanLabelId(label, db);

            db.close();

            // Removing inside the for-each works only because the loop breaks right away, before
            // the iterator advances again.
            for (Label label1 : mTagsList)
                if (label1.mId == label.mId) {
                    mTagsList.remove(label1);
                    break;
                }
        }
        return ret;
    }

    /**
     * Removes one tag id from stored tag lists. With notes cached, each cached note that had the
     * tag is rewritten with the shorter list and a new modified time. Otherwise the notes table is
     * read and only the tag column is rewritten. Trash rows are always read from the table and
     * keep their modified time, which loadTrash uses to prune them.
     */
    private void cleanLabelId(Label label, SQLiteDatabase db) {
        if(mNotesList != null) {
            for (Note note : mNotesList) {
                // Assigning the result to a boolean means remove(Object) is used, removing the
                // first matching id, not an index: [2, 4, 5] without 4 becomes [2, 5], stored as
                // "2|5|".
                boolean removed = note.mTagIds.remove(label.mId);

                // update db
                if(removed){
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
                    cv.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
                    note.mLastModified = System.currentTimeMillis();
                    db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
                }
            }
        } else { // need to read from db
            // query db and delete label from notes
            Cursor c = db.query(TABLE_NOTES, null, null, null, null, null, null);
            int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int realFolderId = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            ArrayList<Note> notes = new ArrayList<Note>();

            if (c.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.mNoteId = c.getInt(id);
                    note.mTagIds = splitIds(c.getString(realFolderId));
                    notes.add(note);
                } while (c.moveToNext());
            }
            c.close();

            for (Note note : notes){
                boolean removed = note.mTagIds.remove(label.mId);

                // update db
                if(removed){
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
                    db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
                }
            }
        }

        // do same for trash
        ArrayList<Note> notes = new ArrayList<Note>();
        // query db and delete label from notes
        Cursor c = db.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
        int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
        int realFolderId = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);

        if (c.moveToFirst()) {
            do {
                Note note = new Note();
                note.mNoteId = c.getInt(id);
                note.mTagIds = splitIds(c.getString(realFolderId));
                notes.add(note);
            } while (c.moveToNext());
        }
        c.close();

        for (Note note : notes){
            boolean removed = note.mTagIds.remove(label.mId);

            // update db
            if(removed){
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
                db.update(TABLE_TRASH, cv, "_id = ? ", new String[]{"" + note.mNoteId});
            }
        }
    }

    /**
     * Writes each id followed by '|', so [2, 4, 5] becomes "2|4|5|" and an empty list becomes "";
     * a null list throws NullPointerException.
     */
    public static String joinIds(ArrayList<Integer> ids){
        String concatenated = "";
        for(int id : ids){
            concatenated += id + "|";
        }

        return concatenated;
    }

    /**
     * Inverse of joinIds. It splits on a literal '|', escaped because split takes a regex, and
     * skips empty pieces. So "2|4|5|" and "|2||4|5" both give [2, 4, 5], and null gives an empty
     * list. A non-numeric piece throws NumberFormatException.
     */
    public static ArrayList<Integer> splitIds(String idsString){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if(idsString != null){
            String[] split = idsString.split("\\|");
            for(int i = 0, length = split.length; i < length; i++){
                if(!TextUtils.isEmpty(split[i]) && !TextUtils.equals(split[i], "|")){
                    ids.add(Integer.parseInt(split[i]));
                }
            }
        }

        return ids;
    }

    //drops old deleted notes, then loads and returns the remaining ones
    public ArrayList<Note> loadTrash() {
        ArrayList<Note> trashNotes = new ArrayList<Note>();

        synchronized(mLock){
            SQLiteDatabase db = getReadableDatabase();

            // Rows whose modified time is older than now minus this fixed offset are deleted.
            // deleteNote sets that time to the moment of deletion, so the age counts from when the
            // note was trashed.
            String timeLimit = "" + (System.currentTimeMillis() - 889032704L);

            db.delete(TABLE_TRASH, COLUMN_NOTE_MODIFIED + " < ?", new String[]{timeLimit});

            Cursor c = db.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
            int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int content = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int msTime = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorid = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdtime = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            // Uses getColumnIndex so a trash table without the tag column still loads, giving such
            // notes an empty tag list.
            int realFolderId = c.getColumnIndex(COLUMN_REAL_FOLDER_ID);

            Log.d("", " note count: " + c.getCount());

            if (c.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.mNoteId = c.getInt(id);
                    note.mContent = c.getString(content);
                    note.mFolderId = c.getInt(folderId);
                    note.mLastModified = c.getLong(msTime);
                    note.mReminderTime = c.getLong(reminderTime);
                    note.mReminderEnabled = c.getInt(reminderEnabled);
                    note.mColorId = c.getInt(colorid);
                    note.mCreatedTime = c.getLong(createdtime);

                    if(realFolderId != -1)
                    	note.mTagIds = splitIds(c.getString(realFolderId));
                    else
                     note.mTagIds = new ArrayList<Integer>();                       

                    // Marks these copies as trash notes for callers; mTrashList is not filled from
                    // them.
                    note.mDeleted = true;

                    trashNotes.add(note);
                } while (c.moveToNext());
            }
            c.close();

            db.close();
        }

        return trashNotes;
    }

    /**
     * Writes every editable field of an existing note by id, stamps a new modified time on both
     * the row and the note, resorts mNotesList, and broadcasts through the given context. The list
     * is not searched, so the edit shows there only when the note passed in is the listed object
     * itself.
     */
    public void updateNote(Context context, Note note){
        synchronized(mLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE_CONTENT, note.mContent);
            cv.put(COLUMN_FOLDER_ID, note.mFolderId);
            cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
            cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));

            cv.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            note.mLastModified = System.currentTimeMillis();

            SQLiteDatabase db = getWritableDatabase();
            int s = db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
            Log.d("", "UN: " + s);
            db.close();

            sortNotes();
        }
        context.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
    }

    /**
     * Stores the new reminder time with the note's current enabled flag; the note object's own
     * reminder time is not changed here.
     */
    public void snoozeNote(Note note, long reminderTime){
        synchronized(mLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE_REMINDER_TIME, reminderTime);
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);

            SQLiteDatabase db = getWritableDatabase();
            int snooze = db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
            Utils.Log("snooze notes: " + snooze);
            db.close();
        }
    }

    /**
     * Changes only the enabled flag of the row with this id; cached Note objects keep their old
     * value.
     */
    public void updateNoteReminder(int id, int reminderEnabled) {
        synchronized(mLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, reminderEnabled);

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + id});
            db.close();
        }
    }

    /**
     * Reads one note by id straight from the table, bypassing mNotesList, and returns null when no
     * row matches. _id is the primary key, so the loop sees at most one row.
     */
    public Note findNote(int id) {
        Note note = null;

        synchronized(mLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE_NOTES, null, "_id = ?", new String[]{"" + id}, null, null, null);

            int content = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int realFolderId = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int msTime = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorid = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdtime = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);

            if (c.moveToFirst()) {
                do {
                    note = new Note();
                    note.mNoteId = id;
                    note.mContent = c.getString(content);
                    note.mFolderId = c.getInt(folderId);
                    note.mLastModified = c.getLong(msTime);
                    note.mReminderTime = c.getLong(reminderTime);
                    note.mReminderEnabled = c.getInt(reminderEnabled);
                    note.mColorId = c.getInt(colorid);
                    note.mCreatedTime = c.getLong(createdtime);
                    note.mTagIds = splitIds(c.getString(realFolderId));
                } while (c.moveToNext());
            }
            c.close();
        }

        return note;
    }

    /**
     * Saves only the tag list and a new modified time; no resort or broadcast follows.
     */
    public void updateNoteTag(Context context, Note note){
        synchronized(mLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
            cv.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            note.mLastModified = System.currentTimeMillis();
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
            db.close();
        }
    }

    /**
     * Clears the flag in both the row and the passed note, so a listed note object shows the
     * change at once.
     */
    public void disableReminder(Note note) {
        synchronized(mLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
            note.mReminderEnabled = 0;

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NOTES, cv, "_id = ? ", new String[]{"" + note.mNoteId});
            db.close();
        }
    }

    /**
     * Moves a note to the trash: deletes its notes row, drops the matching entry from mNotesList,
     * and inserts a trash row with the same id and a modified time of now, which starts its age
     * for loadTrash. Returns the number of notes rows deleted; the trash insert runs even when
     * that is 0. ACTION_NOTES_DELETED is sent after leaving the lock.
     */
    public int deleteNote(Note note){

        int ret = 0;
        synchronized(mLock) {

            SQLiteDatabase db = getWritableDatabase();
            ret = db.delete(TABLE_NOTES, "_id = ? ", new String[]{"" + note.mNoteId});

            if(mNotesList != null)
                for(int i = 0; i < mNotesList.size(); i++){
                    if(mNotesList.get(i).mNoteId.equals(note.mNoteId)){
                        mNotesList.remove(i);
                        break;
                    }
                }

            // move the note into the trash table
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NOTE_ID, note.mNoteId);
            cv.put(COLUMN_NOTE_CONTENT, note.mContent);
            cv.put(COLUMN_FOLDER_ID, note.mFolderId);
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
            cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
            cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
            cv.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            cv.put(COLUMN_NOTE_CREATED, note.mCreatedTime);

            db.insert(TABLE_TRASH, null, cv);
            db.close();            
        }

        if(mContext != null)
            mContext.sendBroadcast(new Intent(ACTION_NOTES_DELETED));

        return ret;
    }

    /**
     * Permanently removes a trash row and the matching entry in mTrashList, returning the number
     * of rows deleted.
     */
    public int deleteTrashNote(Note note){
        int ret = 0;
        synchronized(mLock) {

            SQLiteDatabase db = getWritableDatabase();
            ret = db.delete(TABLE_TRASH, "_id = ? ", new String[]{"" + note.mNoteId});

            for(int i = 0; i < mTrashList.size(); i++){
                if(mTrashList.get(i).mNoteId == note.mNoteId){
                    mTrashList.remove(i);
                    break;
                }
            }
            db.close();
        }

        return ret;
    }

    /**
     * Moves a trash note back: inserts it into notes with its saved times and tags, deletes the
     * trash row with the same id, puts the note at the head of mNotesList and resorts, then
     * broadcasts ACTION_NOTES_ADDED.
     */
    public void undeleteNote(Note note){
        synchronized(mLock) {
            ContentValues cv = new ContentValues();

            // only pass an explicit id when the note has one, otherwise let the database assign it
        	if(note.mNoteId != 0)
        	   cv.put(COLUMN_NOTE_ID, note.mNoteId);
            cv.put(COLUMN_NOTE_CONTENT, note.mContent);
            cv.put(COLUMN_FOLDER_ID, note.mFolderId);
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
            cv.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
            cv.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
            cv.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
            cv.put(COLUMN_NOTE_MODIFIED, note.mLastModified);
            cv.put(COLUMN_NOTE_CREATED, note.mCreatedTime);
            cv.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NOTES, null, cv);
            db.delete(TABLE_TRASH, "_id = ? ", new String[]{"" + note.mNoteId});
            db.close();

            mNotesList.add(0, note);
            sortNotes();
        }
        mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));

    }

    //clears the cached notes and the context and singleton references
    public void flush() {
        if (mNotesList != null)
            mNotesList.clear();
        mContext = null;
        // With the shared reference cleared, the next getIntance call builds a fresh helper with
        // the context it is given.
        mDBManager = null;
    }
    
    /**
     * Searches note content with LIKE, so "milk" matches any note containing it, with ASCII
     * letters matched case-insensitively in SQLite. A '%' or '_' in the constraint acts as a
     * wildcard. A null constraint returns every note. Results are newest created first, in a new
     * list, and their tag lists are not read from the row.
     */
    public ArrayList<Note> query(String constraint){
    	ArrayList<Note> notes = new ArrayList<Note>();
    	
    	synchronized(mLock) {
    		SQLiteDatabase db = getReadableDatabase();
    		
    		String[] selectionArgs = null;
    		String selection = null;
    		
    		if(constraint != null){
                selectionArgs = new String[]{"%" + constraint + "%"};
                selection = COLUMN_NOTE_CONTENT + " like ?";
    		}
    		
    		Cursor c = db.query(TABLE_NOTES, null, selection, selectionArgs,
                    null, null, COLUMN_NOTE_CREATED + " DESC");
    		
    		   int id = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	           int content = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	           int folderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	           int msTime = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	           int reminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	           int reminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	           int colorid = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	           int createdtime = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
    		
	           Log.d("", " note count: " + c.getCount());
	           
	            if (c.moveToFirst()) {
	                do {
	                    Note note = new Note();
	                    note.mNoteId = c.getInt(id);
	                    note.mContent = c.getString(content);
	                    note.mFolderId = c.getInt(folderId);
	                    note.mLastModified = c.getLong(msTime);
	                    note.mReminderTime = c.getLong(reminderTime);
	                    note.mReminderEnabled = c.getInt(reminderEnabled);
	                    note.mColorId = c.getInt(colorid);
	                    note.mCreatedTime = c.getLong(createdtime);
	                    notes.add(note);
	                } while (c.moveToNext());
              }
	            c.close();

	            db.close();
    	}
    	return notes;
    }

    /**
     * Sorts tags by name and notes by the sort_option preference: 0 by creation date then color, 1
     * (the default when the preference is unset) by creation date, 2 by modified date, 3 by
     * content. Any other value leaves the order. Without a context the option is 0. It takes no
     * lock; every call in this class comes from inside mLock.
     */
    public void sortNotes(){
        if(mNotesList == null)
            return;

        if(mTagsList != null)
            Collections.sort(mTagsList, new TagComparator());

        int sortOption = 0;

        if(mContext != null)
            sortOption = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt("sort_option", 1);

        if(sortOption == 0){
            // Collections.sort is stable, so sorting by date and then by color groups notes by
            // ascending color id, newest first within each color: [2 new, 1 old, 2 old] becomes [1
            // old, 2 new, 2 old].
            Collections.sort(mNotesList, new CreationDateComparator());
            Collections.sort(mNotesList, new ColorComparator());
        } else if(sortOption == 1) {
            Collections.sort(mNotesList, new CreationDateComparator());
        } else if(sortOption == 2){
                Collections.sort(mNotesList, new ModifiedDateComparator());
        } else if(sortOption == 3) {
                Collections.sort(mNotesList, new AlphaComparator());
        }
    }

    /**
     * Like findNote, reads one note by id, or null if none, and also refills mTagsList from the
     * folders table in name order. A missing folders column throws here instead of causing the
     * rebuild that loadNotes does.
     */
    public Note getNote(int id) {
        Note note = null;

        synchronized(mLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE_NOTES, null, "_id = ?", new String[]{"" + id}, null, null, null);

            int content = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int realFolderId = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int msTime = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorid = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdtime = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);

            if (c.moveToFirst()) {
                note = new Note();
                note.mNoteId = id;
                note.mContent = c.getString(content);
                note.mFolderId = c.getInt(folderId);
                note.mLastModified = c.getLong(msTime);
                note.mReminderTime = c.getLong(reminderTime);
                note.mReminderEnabled = c.getInt(reminderEnabled);
                note.mColorId = c.getInt(colorid);
                note.mCreatedTime = c.getLong(createdtime);
                note.mTagIds = splitIds(c.getString(realFolderId));
            }
            c.close();

            //reload the tag list as well
            if(mTagsList == null)
                mTagsList = new ArrayList<Label>();

            mTagsList.clear();
            //------

            Cursor cursor = db.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");

            int tagid = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int tagname = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
            Log.d("ABCD", " tag count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Label label;
                    // Reuses the parameter; the note was already built, so its id is unaffected.
                    id = cursor.getInt(tagid);
                    String name = cursor.getString(tagname);
                    label = new Label(id, name);
                    mTagsList.add(label);
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();
        }
        return note;
    }

    /**
     * Empties the notes and folders tables and clears mNotesList; the trash table and mTagsList
     * keep their contents and no broadcast is sent.
     */
    public void deleteAllAnotes() {
    	synchronized(mLock) {
    		SQLiteDatabase db = getWritableDatabase();
    		db.delete(TABLE_NOTES, null, null);
    		db.delete(TABLE_FOLDERS, null, null);
    		mNotesList.clear();
    		db.close();
    	} 
	}

    public void updateReminders(Context context){
        Reminders.setReminders(context);
    }

    /**
     * String.compareTo compares UTF-16 code units, so uppercase sorts before lowercase: "Zoo"
     * comes before "apple".
     */
    class AlphaComparator implements Comparator<Note> {
        public int compare(Note note1, Note note2) {
            return note1.mContent.compareTo(note2.mContent);
        }
    }

    /**
     * Returns 1 when the first note is older, so later times come first. Comparing instead of
     * subtracting keeps a large long difference from overflowing when turned into an int.
     */
    class ModifiedDateComparator implements Comparator<Note> {
        public int compare(Note note1, Note note2) {
            if(note1.mLastModified < note2.mLastModified){
                return 1;
            }
            else if(note1.mLastModified > note2.mLastModified){
                return -1;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Same scheme as the modified-date order, applied to creation time: newest created first.
     */
    class CreationDateComparator implements Comparator<Note> {
        public int compare(Note note1, Note note2) {
            if(note1.mCreatedTime < note2.mCreatedTime){
                return 1;
            }
            else if(note1.mCreatedTime > note2.mCreatedTime){
                return -1;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Case-sensitive name order, the same rule as AlphaComparator.
     */
    class TagComparator implements Comparator<Label> {
        public int compare(Label label1, Label label2) {
            return label1.mName.compareTo(label2.mName);
        }
    }

    /**
     * Ascending color id, so lower ids sort first; ties keep their earlier order because
     * Collections.sort is stable.
     */
    class ColorComparator implements Comparator<Note> {
        public int compare(Note note1, Note note2) {
            if(note1.mColorId < note2.mColorId){
                return -1;
            }
            else if(note1.mColorId > note2.mColorId){
                return 1;
            }
            else{
                return 0;
            }
        }
    }
}
