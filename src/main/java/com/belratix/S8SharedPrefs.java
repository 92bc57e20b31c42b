/*
 * Static helpers over one private SharedPreferences file. It stores an install referrer string, a
 * total notification count, and a backlog of S8Notification objects that ObjectSerializer turns
 * into one string. Writes use apply(), so they are queued rather than committed before the method
 * returns. The backlog is always rewritten whole.
 */
package com.belratix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

public class S8SharedPrefs {
	
	private final static String SHARED_PREF_NAME = "S8SharedPreferences";
	private final static String SHARED_PREF_KEY_TOTAL_NOTES = "S8TotalNotes";
	private final static String SHARED_PREF_KEY_BACKLOG = "S8NoteBacklog";
	private final static String SHARED_PREF_KEY_REFERRER = "S8InstallReferrer";

	/**
	 * Every helper reopens the same named preferences file in private mode.
	 */
	private static SharedPreferences GetS8SharedPrefs(Context context) {
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	static public void SetInstallReferrer(Context context, String value){
		// A null value is ignored, so any stored referrer is kept.
		if (value == null) { return; }
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(SHARED_PREF_KEY_REFERRER, value);
		editor.apply();
	}
	
	/**
	 * Returns an empty string when no referrer is stored or when reading throws.
	 */
	static public String GetInstallReferrer(Context context){
		try{
			SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
			if (sharedPrefs != null){
				return sharedPrefs.getString(SHARED_PREF_KEY_REFERRER, "");
			}
		}
		catch (Exception e){
			return "";
		}
		return "";

	}
	
	static public void UpdateTotalNotificationCount(Context context, int notificationCount) {
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(SHARED_PREF_KEY_TOTAL_NOTES, notificationCount);
		editor.apply();
	}
	
	static public int GetTotalNotificationCount(Context context) {
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		// Defaults to 0 before any count has been stored.
		return sharedPrefs.getInt(SHARED_PREF_KEY_TOTAL_NOTES, 0);
	}
	
	/**
	 * Reads the stored backlog, appends the entry and writes the whole list back. If serialization
	 * throws, storage is unchanged, yet the returned list still holds the new entry.
	 */
	static public ArrayList<S8Notification> AddNotificationLog(Context context, S8Notification newNotification){
		ArrayList<S8Notification> notesBacklog = GetNotificationBacklog(context);
		notesBacklog.add(newNotification);
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		try {
			editor.putString(SHARED_PREF_KEY_BACKLOG, ObjectSerializer.serialize(notesBacklog));
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.apply();
		return notesBacklog;
	}
	
	/**
	 * Replaces the stored backlog with the given list.
	 */
	static public void UpdateNotificationBacklog(Context context, ArrayList<S8Notification> backlog){
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		try {
			editor.putString(SHARED_PREF_KEY_BACKLOG, ObjectSerializer.serialize(backlog));
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.apply();
	}
	
	static public ArrayList<S8Notification> GetNotificationBacklog(Context context){
		SharedPreferences sharedPrefs = GetS8SharedPrefs(context);
		try {
			// The default is a serialized empty list, so a first read deserializes to an empty
			// backlog. Any failure also yields a new empty list.
			Object notificationBacklog = ObjectSerializer.deserialize(sharedPrefs.getString(SHARED_PREF_KEY_BACKLOG, ObjectSerializer.serialize(new ArrayList<S8Notification>() )));
			if (notificationBacklog != null){
				return (ArrayList<S8Notification>) notificationBacklog;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<S8Notification>();
	}

}
