/*
 * Callbacks the UI uses to act on accounts and messages: creating, browsing, deleting and showing
 * info for accounts, plus browsing, updating, deleting and showing info for messages.
 */
package com.dorvorio.mailtrash.activity;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

public interface IMailTrashListener {
	void createAccount();
	
	void browseAccount(MailTrashAccountVO account);

	void deleteAccount(MailTrashAccountVO account);
	
	void showAccountInfo(MailTrashAccountVO account);
	
	void browseMessage(MailTrashMessageVO message);
	
	void updateMessage(MailTrashMessageVO message);
	
	void deleteMessage(MailTrashMessageVO message);
	
	void showMessageInfo(MailTrashMessageVO message);
}
