package com.dranenix.dreamapp_android.infobase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranenix.dreamapp_android.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide list of received pushes, newest first, with an unread count. It is persisted in
 * SharedPreferences as {"pushList":[...]}.
 */
public class PushListManager {

	public int unreadCount;
	protected SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefsEditor;
	public ArrayList<PushItem> currentPushList;
	
	// Push List & Unread Count Key in Shared Preferences.
	protected final String PUSH_LIST = "pushList";
	protected final String PUSH_UNREAD_CNT = "pushUnreadCount";
	
	
	private static PushListManager sharedInstance;
	private static Context _context;
	
	public PushListManager(Context context) {
		
		this.unreadCount = 0;
		// Stored statically. Only the context from the first sharedInstance call is ever used.
		_context = context;
		
		sharedPrefs = _context.getSharedPreferences(MainActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
		currentPushList = new ArrayList<PushItem>();
		
		loadPushListFromDisk();
	}
	
	public static PushListManager sharedInstance(Context context) {
		if(null == sharedInstance)
		{
			sharedInstance = new PushListManager(context);			
		}
		
		return sharedInstance;
	}
	
	public void loadPushListFromDisk()
	{
		
		// A null string means nothing was saved yet; the in-memory list is then left unchanged.
		String pList = sharedPrefs.getString(PUSH_LIST, null);
		this.unreadCount = sharedPrefs.getInt(PUSH_UNREAD_CNT, 0);
		
		if(null!=pList)
		{
			Log.d(PUSH_LIST, pList);
			JSONObject pushJSONWrapper;
			JSONArray pushJSONArray;
			
			try {
				// Cleared before parsing, so a parse failure leaves only the items read before the
				// error.
				this.currentPushList.clear();
				pushJSONWrapper = new JSONObject(pList);
				pushJSONArray = pushJSONWrapper.getJSONArray(PUSH_LIST);
				
				for(int i=0;i<pushJSONArray.length();i++)
				{
					JSONObject listItem = (JSONObject) pushJSONArray.get(i);
					
					PushItem pushItem = new PushItem(listItem);
					
					this.currentPushList.add(pushItem);
				}
				
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
			Log.d(PUSH_LIST, "Push Array is Empty");
	}
	
	/**
	 * @description saves current pushList that is currentPushList into Shared Preference PUSH_LIST
	 * **/
	@SuppressLint("CommitPrefEdits")
	public void savePushListToDisk()
	{
		// Creates Array that will be stored as JSON format
		// Format = { "pushList" : [{ PushItem }, { PushItem }, { PushItem } ... { PushItem } ] }		
		JSONObject jsonFormat = new JSONObject();
		
		JSONArray jsonArray = new JSONArray();
		
		//to store currentPushList into pushList
		for(int i=0;i<this.currentPushList.size();i++)
		{
			PushItem item = this.currentPushList.get(i);
			
			JSONObject obj = item.getJSON();
			if (null != obj)
				jsonArray.put(obj);
		}
		
		try {
			jsonFormat.put(PUSH_LIST, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = jsonFormat.toString();
		
		sharedPrefsEditor = sharedPrefs.edit();
		// clear() removes every key in this preference file, not just these two, before both are
		// written back.
		sharedPrefsEditor.clear();
		sharedPrefsEditor.putInt(PUSH_UNREAD_CNT, this.unreadCount);
		sharedPrefsEditor.putString(PUSH_LIST, jsonString);
		sharedPrefsEditor.apply();
		
		// Reloading replaces the list with fresh PushItem objects, so references held from before
		// no longer match deletePushItem(PushItem).
		loadPushListFromDisk();
	}
	
	/**
	 * @description adds item to the front of currentPushList without replacing any existing item
	 * @return always false
	 * **/
	public boolean replacePushItem(PushItem item)
	{
		this.currentPushList.add(0,item);	
		return false;
	}
	
	/**
	 * @description to add an item to currentPushList with unreadCount increased
	 * **/
	public void addPushItem(PushItem item)
	{
		// The count reaches disk only on the next savePushListToDisk.
		this.unreadCount++;
		this.currentPushList.add(0, item);
	}
	
	/**
	 * @description delete pushItem from currentPushList
	 * **/
	public void deletePushItem(PushItem item)
	{
		// PushItem does not override equals, so this removes only the identical object.
		this.currentPushList.remove(item);
	}
	
	/**
	 * @description delete pushItem from currentPushList if item with idn specified exists.
	 * @return true if deleted, false if nothing has changed.
	 * **/
	public boolean deletePushItem(int idn)
	{
		for(int i=0;i<this.currentPushList.size();i++)
		{
			PushItem item = this.currentPushList.get(i);
		
			JSONObject obj = item.getJSON();
			if (null != obj)
			{
				int mIdn = (Integer) item.get(PushItem.KEY_IDN);
				
				// Only the first item with a matching idn is removed; later duplicates stay.
				if(mIdn==idn)
					{
						this.currentPushList.remove(i);
						return true;
					}
			}
		}
		
		return false;
	}
	
	/**
	 * @description to delete pushItem with index
	 * **/
	public ArrayList<PushItem> deletePushItemAtIndex(int index)
	{
		// An index outside 0..size-1 throws. The returned list is the live one, not a copy.
		this.currentPushList.remove(index);
		return this.currentPushList;
	}
	
	public void markAsAllRead()
	{
		// Both the in-memory and the stored count are reset, so a later save keeps it at 0.
		this.unreadCount = 0;
		sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.remove(PUSH_UNREAD_CNT);		
		sharedPrefsEditor.putInt(PUSH_UNREAD_CNT, 0);		
		sharedPrefsEditor.apply();
		
	}
}
