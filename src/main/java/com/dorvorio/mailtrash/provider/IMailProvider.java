/*
 * Contract each mail service implements: create a temporary account, poll its messages (either all
 * of them or those after a given last message), fetch one message body, close the account, and
 * build readable info texts using a Context for string resources.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.util.ArrayList;

public interface IMailProvider {
	
	public MailTrashAccountVO createAccount();
	
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account);
	
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account, MailTrashMessageVO lastMessage);
	
	public String getMessageContent(MailTrashAccountVO account, MailTrashMessageVO message);
	
	public Boolean closeAccount(MailTrashAccountVO account);

    public String getAccountInfo(MailTrashAccountVO account, Context context);

    public String getMessageInfo(MailTrashMessageVO message, Context context);
}
