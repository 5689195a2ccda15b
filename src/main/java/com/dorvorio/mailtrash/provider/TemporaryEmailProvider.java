/*
 * Reuses the parent provider's mailbox creation, polling and page parsing, and changes only three
 * things: the service address, an account validity cut to ten minutes, and the service label in
 * the info text, which becomes TemporaryEmail instead of TittBit.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TemporaryEmailProvider extends TittBitProvider {

	public TemporaryEmailProvider() {
		super();
		SERVICE_URL = "http://www.temporaryemail.us/";
	}

	@Override
	public MailTrashAccountVO createAccount() {

		MailTrashAccountVO account = super.createAccount();
		account.providerID = this.getClass().getName();

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(account.startDate);
		// Recomputes endDate from startDate and replaces the one-hour end set by the parent; for
		// example, a start of 12:00 gives an end of 12:10.
		cal.add(Calendar.MINUTE, 10);
		account.endDate = cal.getTime();

		return account;
	}

	@Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {
		return super.getAccountInfo(account, context).replaceAll("TittBit",
				"TemporaryEmail");
	}

	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
		return super.getMessageInfo(message, context).replaceAll("TittBit",
				"TemporaryEmail");
	}

}
