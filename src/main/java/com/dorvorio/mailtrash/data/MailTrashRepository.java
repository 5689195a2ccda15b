/*
 * Reads and writes accounts and messages in mailTrash.db, converting between rows and the VO
 * objects. open must be called before any other method, since each one uses the database field,
 * and close afterwards. Dates are stored in seconds and converted with a factor of 1000 both ways.
 * Account reads load each account's full message list eagerly through getAccountMessages, and
 * deleting an account removes its messages first. Boolean results report whether a row was
 * changed.
 */
package com.dorvorio.mailtrash.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.dorvorio.mailtrash.MailTrashUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailTrashRepository {

	//ouvre la bdd en écriture
	protected SQLiteDatabase database;
	/**
	 * getWritableDatabase on this helper creates the tables the first time.
	 */
	protected SQLiteOpenHelper openHelper;

	public MailTrashRepository(Context context) {
		//Create the helper itself, it will setup the DB if necessary
		openHelper = new MailTrashOpenHelper(context, null);
	}

	/**
	 * Calling open again is harmless: it reopens only if no handle exists or the current handle
	 * was closed.
	 */
	public void open() {
		if (database == null || !database.isOpen()) {
            database = openHelper.getWritableDatabase();
            Crashlytics.log("DB opened");
        }
	}

	/**
	 * Requires an earlier open. The field is not cleared, so a later open sees the closed handle
	 * and reopens.
	 */
	public void close() {
        Crashlytics.log("DB closed");
		database.close();
	}


	/**
	 * deleted=0 sits in the ON clause rather than a WHERE clause, so accounts with no live mail
	 * still appear, with a count of 0. An account with 3 mails, one of them deleted, gets a count
	 * of 2. Newest-created accounts come first.
	 */
	public List<MailTrashAccountVO> getAllAccounts() {
		Cursor cursor = database.rawQuery(
				"SELECT Account.*, count(" + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ID + ") as count " +
                        "FROM " + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + " " +
                        "LEFT JOIN " + MailTrashOpenHelper.MAIL_TABLE_NAME +
                        " ON " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ACCOUNT_ID +
                        "=" + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID +
                        " AND " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_DELETED + "=0" +
                        " GROUP BY Account." + MailTrashOpenHelper.ACCOUNT_ID + " " +
                        "ORDER BY " + MailTrashOpenHelper.ACCOUNT_CREATE_DATE + " DESC",
				null);
        // Each account then costs one more query, and its list includes messages flagged deleted.
        List<MailTrashAccountVO> accounts = cursorToAccountList(cursor);
		cursor.close();
        for (MailTrashAccountVO account : accounts) {
            account.messages = getAccountMessages(account);
        }
        return accounts;
    }

    /**
     * The same query limited to one bound account ID.
     */
    public MailTrashAccountVO getAccount(long id) {
            Cursor cursor = database.rawQuery(
				"SELECT Account.*, count(" + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ID + ") as count " +
                        "FROM " + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + " " +
                        "LEFT JOIN " + MailTrashOpenHelper.MAIL_TABLE_NAME +
                        " ON " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_ACCOUNT_ID +
                        "=" + MailTrashOpenHelper.ACCOUNT_TABLE_NAME + "." + MailTrashOpenHelper.ACCOUNT_ID +
                        " AND " + MailTrashOpenHelper.MAIL_TABLE_NAME + "." + MailTrashOpenHelper.MAIL_DELETED + "=0" +
                        " WHERE Account." + MailTrashOpenHelper.ACCOUNT_ID + "=?" +
                        " GROUP BY Account." + MailTrashOpenHelper.ACCOUNT_ID + " " +
                        "ORDER BY " + MailTrashOpenHelper.ACCOUNT_CREATE_DATE + " DESC",
				new String[]{ String.valueOf(id) });
		// With no matching row, cursorToAccount returns null, and so does this.
		cursor.moveToFirst();
        // moveToFirst is needed because cursorToAccount reads the current row.
        MailTrashAccountVO account = cursorToAccount(cursor);
		cursor.close();
        if (account != null) {
            account.messages = getAccountMessages(account);
        }
        return account;
    }

    /**
     * Start and end are stored in whole seconds, so 90500 ms becomes 90 and the sub-second part is
     * lost. endDate must be set. lastUpdate takes its column default. On success the generated row
     * ID is written back into account.ID.
     */
    public Boolean addAccount(MailTrashAccountVO account) {
        Boolean result = false;
        ContentValues accountValues = new ContentValues();
        accountValues.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_ID, account.providerID);
        accountValues.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO, account.providerInfo);
        accountValues.put(MailTrashOpenHelper.ACCOUNT_EMAIL, account.emailAddress);
        accountValues.put(MailTrashOpenHelper.ACCOUNT_CREATE_DATE, account.startDate.getTime() / 1000);
        accountValues.put(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE, account.endDate.getTime() / 1000);

        long accountID = database.insert(MailTrashOpenHelper.ACCOUNT_TABLE_NAME, null, accountValues);
        if (accountID != -1) {
            account.ID = accountID;
            result = true;
        }
        return result;
    }

    /**
     * Only providerInfo and the expire date are rewritten, matched by account.ID.
     */
    public Boolean updateAccount(MailTrashAccountVO account) {
        Boolean result = false;
        ContentValues accountValues = new ContentValues();
        accountValues.put(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO, account.providerInfo);
        accountValues.put(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE, account.endDate.getTime() / 1000);

        int i = database.update(MailTrashOpenHelper.ACCOUNT_TABLE_NAME, accountValues,
                MailTrashOpenHelper.ACCOUNT_ID + "=?", new String[]{String.valueOf(account.ID)});
        if (i > 0) {
            result = true;
        }
        return result;
    }

    /**
     * The result reflects only the account row, whether or not any messages were removed.
     */
    public Boolean deleteAccount(MailTrashAccountVO account) {
        Boolean result = false;
        deleteAccountMessages(account);
        int i = database.delete(MailTrashOpenHelper.ACCOUNT_TABLE_NAME, MailTrashOpenHelper.ACCOUNT_ID + "=?", new String[]{String.valueOf(account.ID)});
        if (i > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns every message of the account, including those flagged deleted, newest first; callers
     * such as the adapter filter on the flag.
     */
    public ArrayList<MailTrashMessageVO> getAccountMessages(MailTrashAccountVO account) {
        Cursor cursor = database.rawQuery(
                "SELECT * FROM " + MailTrashOpenHelper.MAIL_TABLE_NAME + " " +
                        "WHERE " + MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=? " +
                        "ORDER BY " + MailTrashOpenHelper.MAIL_DATE + " DESC",
                new String[]{ String.valueOf(account.ID) });
        ArrayList<MailTrashMessageVO> messages = cursorToMessageList(cursor);
        cursor.close();
        return messages;
    }

    /**
     * Returns false when the account had no messages, not only on failure.
     */
    public Boolean deleteAccountMessages(MailTrashAccountVO account) {
        Boolean result = false;
        int i = database.delete(MailTrashOpenHelper.MAIL_TABLE_NAME,
                MailTrashOpenHelper.MAIL_ACCOUNT_ID + "=?", new String[]{String.valueOf(account.ID)});
        if (i > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Refuses a message that already has an ID. The existence check matches uid across all
     * accounts, not only message.accountID.
     */
    public Boolean insertMessage(MailTrashMessageVO message) {
        Boolean result = false;
        if (message.ID != 0) {
            return false;
        }

        // if the message already exists:
        Cursor cursor = database.rawQuery(
                "SELECT " + MailTrashOpenHelper.MAIL_ID + " FROM " + MailTrashOpenHelper.MAIL_TABLE_NAME + " " +
                        "WHERE " + MailTrashOpenHelper.MAIL_UID + "=?",
                new String[]{ message.uid });
        // With exactly one match the existing row ID is copied into the message and nothing is
        // inserted; any other count falls through to the insert.
        if (cursor.getCount() == 1) {
            //if the message already exists, retreive it's ID to prevent further errors
            cursor.moveToFirst();
            message.ID = cursor.getLong(cursor.getColumnIndex(MailTrashOpenHelper.MAIL_ID));
            cursor.close();
            // return false since the bd was not changed
            return false;
        }
        cursor.close();


        // insertion
        ContentValues messageValues = new ContentValues();
        messageValues.put(MailTrashOpenHelper.MAIL_UID, message.uid);
        messageValues.put(MailTrashOpenHelper.MAIL_ACCOUNT_ID, message.accountID);
        messageValues.put(MailTrashOpenHelper.MAIL_PROVIDER_ID, message.providerID);
        messageValues.put(MailTrashOpenHelper.MAIL_PROVIDER_INFO, message.providerInfo);
        messageValues.put(MailTrashOpenHelper.MAIL_FROM, message.emailFrom );
        // The recipient arrays are joined with ';' here and split on ';' again in cursorToMessage.
        messageValues.put(MailTrashOpenHelper.MAIL_TO, MailTrashUtils.arrayToString(message.emailTo, ";") );
        messageValues.put(MailTrashOpenHelper.MAIL_CC, MailTrashUtils.arrayToString(message.emailCc, ";") );
        messageValues.put(MailTrashOpenHelper.MAIL_SUBJECT, message.subject );
        // Milliseconds are divided by 1000 to match the seconds stored in the date column.
        messageValues.put(MailTrashOpenHelper.MAIL_DATE, message.date.getTime() / 1000 );
        messageValues.put(MailTrashOpenHelper.MAIL_READ, message.getRead() );
        messageValues.put(MailTrashOpenHelper.MAIL_DELETED, message.getDeleted() );
        messageValues.put(MailTrashOpenHelper.MAIL_BODY, message.body );

        long messageID = database.insert(MailTrashOpenHelper.MAIL_TABLE_NAME, null, messageValues);
        if (messageID != -1) {
            //returns the id of the inserted message
            message.ID = messageID;
            result = true;
        }
        return result;
    }

    /**
     * Only read, deleted and body are written. The ID must be at least 1, which means the message
     * was inserted or loaded before.
     */
    public Boolean updateMessage(MailTrashMessageVO message) {
        Boolean result = false;
        if (message.ID < 1) {
            return false;
        }

        // won't modify these ones
        //account ID, date, from, to, cc
        //uid, providerinfo

        ContentValues messageValues = new ContentValues();
        messageValues.put(MailTrashOpenHelper.MAIL_READ, message.getRead() );
        messageValues.put(MailTrashOpenHelper.MAIL_DELETED, message.getDeleted() );
        messageValues.put(MailTrashOpenHelper.MAIL_BODY, message.body );

        int i = database.update(MailTrashOpenHelper.MAIL_TABLE_NAME,
                messageValues,
                MailTrashOpenHelper.MAIL_ID + "=?",
                new String[]{ String.valueOf(message.ID) });
        if (i > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Removes the row itself, unlike setting the deleted flag, which keeps it for the uid check in
     * insertMessage.
     */
    public Boolean deleteMessage(MailTrashMessageVO message) {
        Boolean result = false;
        int i = database.delete(MailTrashOpenHelper.MAIL_TABLE_NAME,
                MailTrashOpenHelper.MAIL_ID + "=?", new String[]{ String.valueOf(message.ID) });
        if (i > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Positions the cursor itself and returns an empty list for an empty cursor.
     */
    private List<MailTrashAccountVO> cursorToAccountList(Cursor c) {
		List<MailTrashAccountVO> mtList = new ArrayList<>();
		if (c.getCount() != 0) {
			c.moveToFirst();
			do {
                MailTrashAccountVO mt = cursorToAccount(c);
				mtList.add(mt);
			} while (c.moveToNext());
		}
		return mtList;
	}

    /**
     * Reads the row the cursor is currently on, so the caller must position it first; it returns
     * null only when the cursor has no rows.
     */
    private MailTrashAccountVO cursorToAccount(Cursor c) {
        MailTrashAccountVO mt;
		if (c.getCount() == 0) {
			mt = null;
		} else {
            mt = new MailTrashAccountVO();
			mt.ID = c.getLong(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_ID));
			mt.providerID = c.getString(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_PROVIDER_ID));
			mt.providerInfo = c.getString(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_PROVIDER_INFO));
			mt.emailAddress = c.getString(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_EMAIL));
			// Stored seconds are multiplied by 1000 to get the milliseconds Date expects.
			mt.startDate = new Date(c.getLong(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_CREATE_DATE))*1000);
            mt.endDate = new Date(c.getLong(c.getColumnIndex(MailTrashOpenHelper.ACCOUNT_EXPIRE_DATE)) * 1000);
        }
		return mt;
	}

	/**
	 * Each row is mapped by cursorToMessage in cursor order, so the newest-first sort of the query
	 * is kept.
	 */
	private ArrayList<MailTrashMessageVO> cursorToMessageList(Cursor c) {
		ArrayList<MailTrashMessageVO> mtList = new ArrayList<>();
		if (c.getCount() != 0) {
			c.moveToFirst();
			do {
                MailTrashMessageVO msg = cursorToMessage(c);
                //put message into ArrayList
				mtList.add(msg);
			} while (c.moveToNext());
		}
		return mtList;
	}

    private MailTrashMessageVO cursorToMessage(Cursor c) {
        MailTrashMessageVO msg;
		if (c.getCount() == 0) {
			msg = null;
		} else {
            msg = new MailTrashMessageVO();

            msg.ID = c.getLong(c.getColumnIndex(MailTrashOpenHelper.MAIL_ID));
            msg.uid = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_UID));
            msg.accountID = c.getLong(c.getColumnIndex(MailTrashOpenHelper.MAIL_ACCOUNT_ID));
            msg.providerID = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_PROVIDER_ID));
            msg.providerInfo = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_PROVIDER_INFO));
            msg.emailFrom = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_FROM));
            // A stored "a;b" yields ["a", "b"], while an empty stored string yields a one-element
            // array holding "".
            msg.emailTo = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_TO)).split(";");
            msg.emailCc = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_CC)).split(";");
            msg.subject = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_SUBJECT));
            msg.date = new Date(c.getLong(c.getColumnIndex(MailTrashOpenHelper.MAIL_DATE))*1000);
            msg.body = c.getString(c.getColumnIndex(MailTrashOpenHelper.MAIL_BODY));
            // The setters run on a fresh object with no listener, so no callback fires; a stored
            // value greater than 0 maps to true.
            msg.setRead(c.getInt(c.getColumnIndex(MailTrashOpenHelper.MAIL_READ)) > 0);
            msg.setDeleted(c.getInt(c.getColumnIndex(MailTrashOpenHelper.MAIL_DELETED)) > 0);
        }
        return msg;
    }

}
