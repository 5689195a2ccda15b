/*
 * Rebrands the base provider for another domain. createAccount rewrites the address of a
 * successful base account and sets providerID, and both info texts replace the base label with
 * this one's.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

public class Spam4MeProvider extends GuerrillaMailBlockProvider{
	
	public Spam4MeProvider(){
		
	}
	
	@Override
	public MailTrashAccountVO createAccount(){
		
		MailTrashAccountVO newAccount = super.createAccount();
		if (newAccount!=null){
			// Regex replace with an escaped dot; addresses from other domains and null results
			// pass through unchanged.
			newAccount.emailAddress=newAccount.emailAddress.replaceAll("@guerrillamailblock\\.com", "@spam4.me");
			newAccount.providerID=this.getClass().getName();
		}
		return newAccount;
	}

    @Override
    public String getAccountInfo(MailTrashAccountVO account, Context context){
        return super.getAccountInfo(account, context).replaceAll("GuerrillaMailBlock", "Spam4Me");
    }

    @Override
    public String getMessageInfo(MailTrashMessageVO message, Context context){
        return super.getMessageInfo(message, context).replaceAll("GuerrillaMailBlock", "Spam4Me");
    }
}
