/*
 * Points TittBitProvider at another host and shortens the account lifetime. The constructor
 * assigns the inherited SERVICE_URL, and createAccount keeps the parent's account but resets
 * providerID and ends it ten minutes after startDate. The info texts swap the parent label.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.util.GregorianCalendar;

public class SpamSaladProvider extends TittBitProvider{
	
	public SpamSaladProvider(){
		SERVICE_URL="http://www.spamsalad.in/";
	}
	
	@Override
	public MailTrashAccountVO createAccount(){
		
		MailTrashAccountVO newAccount = super.createAccount();
		newAccount.providerID=this.getClass().getName();
		
		//End time is 10 minutes after the start time
		GregorianCalendar end = new GregorianCalendar();
		end.setTime(newAccount.startDate);
		// Example: a startDate of 12:00:00 gives an endDate of 12:10:00, replacing the end set by
		// the parent.
		end.add(GregorianCalendar.MINUTE, 10);
		newAccount.endDate = end.getTime();
		
		return newAccount;
	}

    @Override
    public String getAccountInfo(MailTrashAccountVO account, Context context){
        return super.getAccountInfo(account, context).replaceAll("TittBit", "SpamSalad");
    }

    @Override
    public String getMessageInfo(MailTrashMessageVO message, Context context){
        return super.getMessageInfo(message, context).replaceAll("TittBit", "SpamSalad");
    }
}
