/*
 * Final integer id with changeable text, returned by getMenuItem.
 */
package com.valnozo.lib;

public class UlysseMenuItem {
	public final int 	mId;
	public  String		mText;
	public UlysseMenuItem(int id, String text){
		mId 	= id;
		mText 	= text;
	}
	
}
