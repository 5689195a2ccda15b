/*
 * Defines the SQLite schema for mailTrash.db: an Account table and a Mail table whose column names
 * are exposed as constants for the repository's queries. onCreate runs only when the database file
 * does not yet exist. onUpgrade is empty, so editing the CREATE statements has no effect on a
 * database that was already created at version 1.
 */
package com.dorvorio.mailtrash.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MailTrashOpenHelper extends SQLiteOpenHelper {

	public static final String ACCOUNT_TABLE_NAME = "Account";
	public static final String ACCOUNT_ID = "_id";
	public static final String ACCOUNT_PROVIDER_ID = "providerID";
	public static final String ACCOUNT_PROVIDER_INFO = "providerInfo";
	public static final String ACCOUNT_EMAIL = "email";
	/**
	 * The create, lastUpdate and expire columns hold Unix time in seconds, matching
	 * strftime('%s','now') and the repository's division by 1000.
	 */
	public static final String ACCOUNT_CREATE_DATE = "createDate";
	public static final String ACCOUNT_LAST_UPDATE = "lastUpdate";
	public static final String ACCOUNT_EXPIRE_DATE = "expireDate";

	public static final String MAIL_TABLE_NAME = "Mail";
	public static final String MAIL_ID = "_id";
	public static final String MAIL_UID = "uid";
	public static final String MAIL_ACCOUNT_ID = "accountID";
	public static final String MAIL_PROVIDER_ID = "providerID";
	public static final String MAIL_PROVIDER_INFO = "providerInfo";
	public static final String MAIL_TO = "mailTo";		//';'-separated list
	public static final String MAIL_CC = "mailCc";		//';'-separated list
	public static final String MAIL_FROM = "mailFrom";
	public static final String MAIL_DATE = "date";		//date in seconds
	public static final String MAIL_SUBJECT = "subject";
	public static final String MAIL_BODY = "body";
	public static final String MAIL_ATTACHMENTS = "attachments";
	public static final String MAIL_READ = "read";
	public static final String MAIL_DELETED = "deleted";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "mailTrash.db";

	/**
	 * A null factory makes SQLite return its default cursors.
	 */
	public MailTrashOpenHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String req;
		//création de la table
		req = "CREATE TABLE " + ACCOUNT_TABLE_NAME + " (" +
                ACCOUNT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ACCOUNT_EMAIL + " TEXT NOT NULL, " +
                ACCOUNT_PROVIDER_ID + " TEXT NOT NULL, " +
                ACCOUNT_PROVIDER_INFO + " TEXT NOT NULL, " +
                ACCOUNT_CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
                ACCOUNT_LAST_UPDATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now'))," +
                ACCOUNT_EXPIRE_DATE + " INTEGER NOT NULL DEFAULT (0)" +
                ");";

		// An account with no expire date gets 0, which the repository reads back as Date(0 *
		// 1000), the epoch, so isExpired returns true for it.
		db.execSQL(req);

		// accountID is a plain integer with no foreign key, which is why the repository deletes an
		// account's mails itself. uid is not declared unique, so duplicates are caught only by the
		// repository's lookup before insert.
		req = "CREATE TABLE " + MAIL_TABLE_NAME + " (" +
                MAIL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                MAIL_UID + " TEXT NOT NULL, " +
                MAIL_ACCOUNT_ID + " INTEGER NOT NULL, " +
                MAIL_PROVIDER_ID + " TEXT NOT NULL, " +
                MAIL_PROVIDER_INFO + " TEXT NOT NULL, " +
                MAIL_TO + " TEXT NOT NULL, " +
                MAIL_CC + " TEXT NOT NULL, " +
                MAIL_FROM + " TEXT NOT NULL, " +
                MAIL_DATE + " DATETIME NOT NULL, " +
                MAIL_SUBJECT + " TEXT NOT NULL, " +
                MAIL_BODY + " TEXT NOT NULL, " +
                MAIL_ATTACHMENTS + " TEXT DEFAULT (''), " +
                MAIL_READ + " BOOLEAN DEFAULT 0, " +
                MAIL_DELETED + " BOOLEAN DEFAULT 0" +
                ");";

		// read and deleted are stored as 0 or 1, and date holds the integer seconds the repository
		// inserts, despite its DATETIME type.
		db.execSQL(req);
	}

	/**
	 * Leaves any existing schema untouched when the version changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// rien
	}

}
