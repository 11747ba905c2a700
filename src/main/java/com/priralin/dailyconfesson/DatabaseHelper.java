/*
 * Keeps signed-in users in a local SQLite database through a lazily created singleton. table_users
 * gains one row per addNewUser call. table_current_user is left by this class with at most one
 * row, holding the signed-in user's id; addNewUser rewrites that row and deleteUser empties both
 * tables. hasCurrentUser checks that one table, and getCurrentUser follows the stored id into
 * table_users to build a CurrentUser.
 */
package com.priralin.dailyconfesson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priralin.dailyconfesson.model.CurrentUser;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "daily_verses_db";
	private static final String TABLE_USERS = "table_users";
	private static final String TABLE_CURRENT_USER = "table_current_user";

	// Table of previously logged-in users
	private static final String USER_ROW_ID = "_id";
	private static final String USER_ID = "user_id";
	private static final String USER_USERNAME = "user_username";
	private static final String USER_EMAIL = "user_email";

	// Table for currently logined user
	private static final String CURRENT_USER_ROW_ID = "_id";
	private static final String CURRENT_USER_USER_ID = "current_user_user_id";

	public static DatabaseHelper getInstance() {
		return SingletonHolder.mHelper;
	}

	/**
	 * Holder idiom: the helper is built on the first getInstance call using
	 * DailyVersesApplication.getContext. That call must therefore come after the application's
	 * onCreate has stored the context.
	 */
	private static class SingletonHolder {
		public static DatabaseHelper mHelper = new DatabaseHelper(
				DailyVersesApplication.getContext());
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets these statements run safely against a database that already has the
		// tables.
		String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USERS
				+ "( " + USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ USER_ID 
				+ " INTEGER, " + USER_USERNAME + " TEXT, "
				+ USER_EMAIL + " TEXT )";

		String CREATE_CURRENT_USER_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_CURRENT_USER + "( " + CURRENT_USER_ROW_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CURRENT_USER_USER_ID
				+ " INTEGER )";

		db.execSQL(CREATE_USERS_TABLE);
		db.execSQL(CREATE_CURRENT_USER_TABLE);
	}

	/**
	 * With DATABASE_VERSION fixed at 1 the framework has no upgrade to run here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * user_id has no unique constraint, so adding the same user twice stores two rows;
	 * getCurrentUser then reads the first match.
	 */
	public void addNewUser(CurrentUser currentUser) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(USER_ID, currentUser.getId());
		values.put(USER_USERNAME, currentUser.getUsername());
		values.put(USER_EMAIL, currentUser.getEmail());

		db.insert(TABLE_USERS, null, values);

		// Delete current user table first and then add new user
		db.execSQL("DELETE FROM " + TABLE_CURRENT_USER);
		ContentValues values2 = new ContentValues();
		values2.put(CURRENT_USER_USER_ID, currentUser.getId());
		db.insert(TABLE_CURRENT_USER, null, values2);
	}

	public boolean hasCurrentUser() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db
				.rawQuery("SELECT * FROM " + TABLE_CURRENT_USER, null);
		// True when table_current_user has any row at all; both paths close the cursor.
		if (c.moveToFirst()) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}

	/**
	 * Returns null when there is no current-user row, or when its id has no matching row in
	 * table_users.
	 */
	public CurrentUser getCurrentUser() {
		SQLiteDatabase db = getReadableDatabase();
		CurrentUser currentUser = null;

		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CURRENT_USER, null);
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(CURRENT_USER_USER_ID);
			int currentUserId = c.getInt(columnIndex);
			
			Cursor cursor = db.query(TABLE_USERS, null, USER_ID + "=?",
					new String[] { String.valueOf(currentUserId) }, null, null,
					null);
			
			if(cursor.moveToFirst()) {
				int columnIndex2 = cursor.getColumnIndex(USER_USERNAME);
				int columnIndex3 = cursor.getColumnIndex(USER_EMAIL);
				
				String userName = cursor.getString(columnIndex2);
				String userEmail = cursor.getString(columnIndex3);
				
				currentUser = new CurrentUser(currentUserId, userName, userEmail);
			}
			cursor.close();
		}
		c.close();
		return currentUser;
	}
	
	public void deleteUser() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_CURRENT_USER);
		db.execSQL("DELETE FROM " + TABLE_USERS);
		
		// Also drops the saved avatar URL; commit writes it synchronously.
		DailyVersesApplication.getContext()
				.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE)
				.edit().remove("key_user_avatar_url").commit();
	}
}
