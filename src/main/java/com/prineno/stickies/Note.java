/*
 * Plain holder for one note's data; the -1 defaults mark unset ids and times, mReminderEnabled is
 * read as 1 for on, and mColorId selects among colours 0 to 7.
 */
package com.prineno.stickies;

import java.util.ArrayList;

public class Note {


	/** The note_id. */
	public Integer mNoteId = -1;

	/** The content. */
	public String mContent = null;

	/** The created time. */
	public Long mCreatedTime = -1L;

	/** The last modified. */
	public Long mLastModified = -1L;
	
	public long mReminderTime = -1;
	
	public Integer mReminderEnabled = 0;
	
	public Integer mColorId = 0;
	
	public Integer mFolderId;
	
	public Integer mCheckList = 0;

	public boolean mDeleted = false;

	public ArrayList<Integer> mTagIds;

	public Note() {
		mTagIds = new ArrayList<Integer>();
	}

}
