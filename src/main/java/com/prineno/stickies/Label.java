/*
 * Holds a label's id and name and a note count that starts at 0.
 */
package com.prineno.stickies;

public class Label {
	public Integer mId;
	public String mName;
	public Integer mNoteCount = 0;
	
	public Label(Integer mFolderId, String mFolderName) {
		mId = mFolderId;
		mName = mFolderName;
	}
}
