/*
 * Keeps signed-in users and the current user's ukey, uid and session in a local SQLite database.
 * The user table holds one row per ukey: loadUser rebuilds SDKUser objects from its rows and
 * updateUser writes one back, replacing any row with the same key. The current table is a
 * name/value store with one row per name, read through getCurrent and overwritten through
 * setCurrent. Every call gets its database from the SQLiteOpenHelper getters, and no transaction
 * spans two calls.
 */
package com.brinofen.msdk.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinofen.msdk.SDKUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地缓存：已登录过的用户，以及当前用户的 ukey、uid、session
 */
public class SQLiteData extends SQLiteOpenHelper
{
	private static final String DB_NAME = "sdk_users.db";
	private static final String T_USER = "user";
	private static final String T_CURRENT = "current";

	private static final String C_UKEY = "ukey";
	private static final String C_UID = "uid";
	private static final String C_SESSION = "session";

	public SQLiteData(Context ctx)
	{
		// Version 1; SQLiteOpenHelper runs onCreate only when the database file does not exist
		// yet.
		super(ctx, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column names here must match C_UKEY, C_UID, C_SESSION and the literal names used in
		// loadUser and updateUser.
		db.execSQL("CREATE TABLE user (ukey TEXT PRIMARY KEY, uid TEXT, session TEXT, nickname TEXT, anonymity TEXT,"
				+ " is_adult INTEGER, is_phone INTEGER, is_email INTEGER, pt_vip INTEGER,"
				+ " username TEXT, phone TEXT, email TEXT, password TEXT)");
		// With name as primary key, this table holds at most one row each for ukey, uid and
		// session.
		db.execSQL("CREATE TABLE current (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * 读取全部用户，Key 为 SDKUser.getKey()
	 */
	public Map<String, SDKUser> loadUser()
	{
		Map<String, SDKUser> users = new HashMap<String, SDKUser>();
		// Null arguments read every column of every row, in no set order.
		Cursor c = getReadableDatabase().query(T_USER, null, null, null, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				SDKUser user = new SDKUser();
				// text and number give null for SQL NULL, so an unset field stays null rather than
				// becoming "" or 0.
				user.setKey(text(c, C_UKEY));
				user.setUid(text(c, C_UID));
				user.setSession(text(c, C_SESSION));
				user.setNickname(text(c, "nickname"));
				user.setAnonymity(text(c, "anonymity"));
				user.setIs_adult(number(c, "is_adult"));
				user.setIs_phone(number(c, "is_phone"));
				user.setIs_email(number(c, "is_email"));
				user.setPt_vip(number(c, "pt_vip"));
				user.setUsername(text(c, "username"));
				user.setPhone(text(c, "phone"));
				user.setEmail(text(c, "email"));
				user.setPassword(text(c, "password"));
				users.put(user.getKey(), user);
			}
		}
		finally
		{
			c.close();
		}
		return users;
	}

	public void updateUser(SDKUser user)
	{
		ContentValues v = new ContentValues();
		v.put(C_UKEY, user.getKey());
		v.put(C_UID, user.getUid());
		v.put(C_SESSION, user.getSession());
		v.put("nickname", user.getNickname());
		v.put("anonymity", user.getAnonymity());
		v.put("is_adult", user.getIs_adult());
		v.put("is_phone", user.getIs_phone());
		v.put("is_email", user.getIs_email());
		v.put("pt_vip", user.getPt_vip());
		v.put("username", user.getUsername());
		v.put("phone", user.getPhone());
		v.put("email", user.getEmail());
		v.put("password", user.getPassword());
		// REPLACE deletes the row with the same ukey and inserts this one, so every column is
		// rewritten, nulls included.
		getWritableDatabase().insertWithOnConflict(T_USER, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteUser(String ukey)
	{
		// A ukey with no row deletes nothing; the current table is not touched.
		getWritableDatabase().delete(T_USER, C_UKEY + " = ?", new String[] { ukey });
	}

	public String getCurrentUKey()
	{
		return getCurrent(C_UKEY);
	}

	public String getCurrentUser()
	{
		return getCurrent(C_UID);
	}

	public String getCurrentSession()
	{
		return getCurrent(C_SESSION);
	}

	public void updateCurrentUKey(String ukey)
	{
		setCurrent(C_UKEY, ukey);
	}

	public void updateCurrentUser(String uid)
	{
		setCurrent(C_UID, uid);
	}

	public void updateCurrentSession(String session)
	{
		setCurrent(C_SESSION, session);
	}

	private String getCurrent(String name)
	{
		Cursor c = getReadableDatabase().query(T_CURRENT, new String[] { "value" }, "name = ?", new String[] { name }, null, null, null);
		try
		{
			// Null both when the name has no row and when its stored value is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	private void setCurrent(String name, String value)
	{
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("value", value);
		// A null value is stored as NULL and reads back as null from getCurrent.
		getWritableDatabase().insertWithOnConflict(T_CURRENT, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static String text(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return c.isNull(i) ? null : c.getString(i);
	}

	private static Integer number(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		// The isNull check comes first because getInt on a NULL column would return 0 instead of
		// null.
		return c.isNull(i) ? null : c.getInt(i);
	}
}
