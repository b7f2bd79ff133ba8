/*
 * Wraps one push payload as a JSONObject, either parsed from a string or taken as given, and reads
 * its fields by the KEY_ names. A string that fails to parse leaves the payload null, so getJSON
 * returns null and get returns null for every key.
 */
package com.dranenix.dreamapp_android.infobase;

import org.json.JSONException;
import org.json.JSONObject;

public class PushItem {


	public static String KEY_TITLE = "TITLE";
	public static String KEY_CONTENT = "CONTENT";
	public static String KEY_REDIRECT_FLAG = "REDIRECT";
	public static String KEY_IMAGE_FILE = "IMAGE_FILE";
	public static String KEY_IMAGE_URL = "IMAGE_URL";
	public static String KEY_TEST_FLAG = "TEST";
	public static String KEY_IDN = "KEY_IDN";
	public static String KEY_REGTIME = "REGTIME";
	public static String KEY_EVENT = "EVENT";
		
	protected JSONObject mItem = null;
	
	public PushItem() {
	}
	
	public PushItem(String itemString) {
		try {
			mItem = new JSONObject(itemString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	public PushItem(JSONObject JSONItem) {
		mItem = JSONItem;
	}
	
	/**
	 * Returns null when the key is absent or there is no payload. Values keep their JSON types,
	 * e.g. Integer for whole numbers.
	 */
	public Object get(String key)
	{
		Object ret_value = null;
		try {
			if (mItem != null)
				ret_value = mItem.get(key);
		} catch (JSONException e) {
			// keep null
		}
		
		return ret_value;
	}
	
	/**
	 * Needs a parsed payload, because only JSONException is caught here and a null payload is not
	 * handled.
	 */
	public void setRegTime(String time)
	{
		try {
			mItem.put(KEY_REGTIME, time);
		} catch (JSONException e) {
		}
	}
	
	public JSONObject getJSON()
	{
		return mItem;
	}
}
