/*
 * Holds a side-menu entry's type, title, content and JSON object in public fields, and picks the
 * entry's icon from its type.
 */
package com.dranenix.dreamapp_android.infobase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.dranenix.dreamapp_android.R;

import org.json.JSONObject;

public class SideMenuItem {
	
	public String type;
	public String title;
	public String content;
	public JSONObject object;
	
	public SideMenuItem(String aType, String aTitle, String aContent, JSONObject anObject) {
		this.type = aType;
		this.title = aTitle;
		this.content = aContent;
		this.object = anObject;
	}
	
	/**
	 * Matches type ignoring case, so "INBOX" and "inbox" both give ic_envelope. Any type not
	 * listed gets ic_item, and a null type throws NullPointerException at the first check.
	 */
	public Drawable getItemDrawable(Context context) {
		
		if ( type.equalsIgnoreCase("inbox") ) {
			return ContextCompat.getDrawable(context, R.drawable.ic_envelope);
		} else if ( type.equalsIgnoreCase("share_applink") ) {
			return ContextCompat.getDrawable(context, R.drawable.ic_party9);
		} else if ( type.equalsIgnoreCase("android_appstore") ) {
			return ContextCompat.getDrawable(context, R.drawable.ic_write);
		} else if ( type.equalsIgnoreCase("link") ) {
			return ContextCompat.getDrawable(context, R.drawable.ic_open_link);
		} else if ( type.equalsIgnoreCase("tel") ) {
			return ContextCompat.getDrawable(context, R.drawable.ic_tel);
		} else {
			return ContextCompat.getDrawable(context, R.drawable.ic_item);
		}
	}
}
