/*
 * Holds a folder's id and name as plain public fields, with no behaviour.
 */
package com.prineno.stickies;

public class Folder {
	public Integer mFolderId;
	public String mName;
}
