/*
 * Stores each forum's name, URL and optional saved login in one SQLite table, and hands rows out
 * as string maps keyed forumID, forumName and forumURL, which ForumListActivity and
 * ForumRunnerApplication read. The password column holds plain text; getForumCredentials can
 * return its MD5 instead.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The forums kept on the phone, with the credentials saved for each.
 */
public class ForumDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "forums.db";
	/**
	 * Raising this calls onUpgrade, which leaves the table as it is.
	 */
	private static final int DB_VERSION = 1;

	public ForumDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// username and password may be null, because a forum is saved before any login.
		db.execSQL("CREATE TABLE forums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, url TEXT NOT NULL, username TEXT, password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int addForum(String name, String url) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		// insert returns the new _id, or -1 when the row could not be written.
		return (int) getWritableDatabase().insert("forums", null, values);
	}

	/** Every forum, each as the map getForumData gives. */
	public ArrayList<HashMap<String, String>> getForums() {
		return query(null, null);
	}

	/** forumID, forumName and forumURL of the forum, or an empty map for an unknown id. */
	public HashMap<String, String> getForumData(int forumID) {
		ArrayList<HashMap<String, String>> forums = query("_id = ?", new String[] { String.valueOf(forumID) });
		return forums.isEmpty() ? new HashMap<String, String>() : forums.get(0);
	}

	/**
	 * The saved username and password; the password in plain text when plain is set, else its
	 * MD5. Empty when none are saved.
	 */
	public HashMap<String, String> getForumCredentials(int forumID, boolean plain) {
		HashMap<String, String> creds = new HashMap<String, String>();
		Cursor c = getReadableDatabase().query("forums", new String[] { "username", "password" },
				"_id = ? AND username IS NOT NULL AND password IS NOT NULL", new String[] { String.valueOf(forumID) }, null, null, null);
		if (c.moveToFirst()) {
			creds.put("username", c.getString(0));
			creds.put("password", plain ? c.getString(1) : MD5.md5(c.getString(1)));
		}
		c.close();
		return creds;
	}

	/** Saves the credentials for the forum; null forgets them. */
	public void setForumCredentials(int forumID, String username, String password) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		// An id with no row updates nothing and reports no error.
		getWritableDatabase().update("forums", values, "_id = ?", new String[] { String.valueOf(forumID) });
	}

	private ArrayList<HashMap<String, String>> query(String selection, String[] args) {
		ArrayList<HashMap<String, String>> forums = new ArrayList<HashMap<String, String>>();
		Cursor c = getReadableDatabase().query("forums", new String[] { "_id", "name", "url" },
				selection, args, null, null, "_id");
		while (c.moveToNext()) {
			HashMap<String, String> forum = new HashMap<String, String>();
			// The integer _id comes back as its text, which ForumListActivity turns back into a
			// number with Integer.parseInt.
			forum.put("forumID", c.getString(0));
			forum.put("forumName", c.getString(1));
			forum.put("forumURL", c.getString(2));
			forums.add(forum);
		}
		c.close();
		return forums;
	}
}
