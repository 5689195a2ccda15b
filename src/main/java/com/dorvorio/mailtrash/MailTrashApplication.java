/*
 * Holds the app-wide account state: one active account and a list of the other accounts, loaded
 * from MailTrashRepository. Each change opens the repository, writes, closes it, and then calls
 * refreshAccounts, which rebuilds both the active account and the list. onCreate must run first,
 * because it creates the repository and fills the list that getAccount iterates.
 */
package com.dorvorio.mailtrash;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.data.MailTrashRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailTrashApplication extends Application{

	/**
	 * Once refreshAccounts has run, this object is removed from accounts, so the list holds only
	 * the other accounts.
	 */
	private MailTrashAccountVO currentMT = null;
	private List<MailTrashAccountVO> accounts = null;
	
	private MailTrashRepository repository;
	
	public static final String LOG = "MailTrash";
	
	public MailTrashAccountVO getActiveAccount()
	{
		return currentMT;
	}
	
	public void setActiveAccount(MailTrashAccountVO mt)
	{
		currentMT = mt;
	}
	
	public String getProviderID()
	{
		return currentMT != null ? currentMT.providerID : "";
	}
		
	public String getProviderInfo()
	{
		return currentMT != null ? currentMT.providerInfo : "";
	}	
	
	public String getGeneratedEmail()
	{
		return currentMT != null ? currentMT.emailAddress : "" ;
	}

	public Date getEndDate()
	{
		return currentMT != null ? currentMT.endDate : null ;
	}
	
	public long getMailsCount()
	{
		return currentMT != null ? currentMT.getMailsCount() : 0;
	}
	 
	public List<MailTrashAccountVO> getAccounts()
	{
		return accounts;
	}	
	
	/**
	 * Checks the active account first, then scans the list, and returns null when no ID matches.
	 */
	public MailTrashAccountVO getAccount(long accountID)
	{
		if(currentMT != null && currentMT.ID == accountID)
		{
			return currentMT;
		}
		else
		{
			for(int i =0; i < accounts.size(); i++)
			{
				if(accounts.get(i).ID == accountID)
				{
					return accounts.get(i);
				}
			}
		}
		return null;
	}
	
	public void onCreate()
	{		
		if (!MailTrashConfiguration.isDebug)
		{
	        // Initialize Crashlytics
	        Crashlytics.start(this);
		}
		repository = new MailTrashRepository(this);
		
		refreshAccounts();
	}

	/**
	 * For example, if the repository returns [A, B] and A is not expired, A becomes active and the
	 * list becomes [B]. If A is expired, there is no active account and the list stays [A, B].
	 */
	public void refreshAccounts()
	{
		repository.open();

		setActiveAccount(null);
		
		// get all accounts
		accounts = repository.getAllAccounts();
		
		if(accounts.size() > 0)
		{
			MailTrashAccountVO firstAccount = accounts.get(0);
			
			// test if the first one isn't an expired one
			if(!firstAccount.isExpired())
			{
				setActiveAccount(firstAccount);
				accounts.remove(0);
			}
			// else let the current active account be NULL - we don't have one
		}

		repository.close();
	}
	
	public Boolean isMailExpired()
	{
		// Having no active account counts as expired.
		return currentMT != null ? currentMT.isExpired() : Boolean.valueOf(true);
	}
	
	public void addAccount(MailTrashAccountVO mt)
	{
		repository.open();
		repository.addAccount(mt);
		repository.close();
		refreshAccounts();
	}
	
	public void deleteAccount(MailTrashAccountVO mt)
	{
		repository.open();
		repository.deleteAccount(mt);
		repository.close();
		refreshAccounts();
	}
	
	public void closeAccount(MailTrashAccountVO accountToClose)
	{
		// A null or already-expired account is ignored, so no write or refresh happens.
		if(accountToClose != null && !accountToClose.isExpired())
		{
			accountToClose.endDate = new Date(); // assign current date to the account's end date
		
			// Clears the active slot before the refresh, so a closed account is not returned as
			// active in the meantime.
			if(accountToClose == currentMT)
			{
				setActiveAccount(null);
			}
			
			repository.open();
			repository.updateAccount(accountToClose);
			repository.close();
			
			refreshAccounts();
		}
	}		
	
	/**
	 * Returns without opening the repository when the list is null or empty, or when there is no
	 * active account.
	 */
	public void addMessages(ArrayList<MailTrashMessageVO> messages)
	{
		if(messages == null || currentMT == null)
		{
			return;
		}
		
		int nbMessages  = messages.size();
		
		if(nbMessages == 0)
		{
			return;
		}
		
		MailTrashMessageVO message = null;
		MailTrashAccountVO messageAccount = null; 
		
		repository.open();
		
		for(int i =0; i < nbMessages; i++)
		{
			message = messages.get(i);

			// retrieve the message's account
			if(messageAccount == null)
			{
				messageAccount = getAccount(message.accountID);
			}
			
			// insert message if it does not already exist, then add it to the account if one was found
			if(message.ID < 1 && repository.insertMessage(message))
			{				
				if(messageAccount != null)
					messageAccount.messages.add(0, message);				
			}
		}
		
		// save account informations if it has changed
		if(messageAccount != null && messageAccount.isDirty)
		{
			repository.updateAccount(messageAccount);
			messageAccount.isDirty = false;
		}
		
		repository.close();		
	}
	
	public void updateMessage(MailTrashMessageVO message){
		repository.open();
		repository.updateMessage(message);
		repository.close();
	}
	
	public void deleteMessage(MailTrashMessageVO message){
		// Marks the message as deleted instead of removing it. A second call does nothing.
		if (!message.getDeleted()){
			message.setDeleted(true);
			repository.open();
			repository.updateMessage(message);
			repository.close();
		}

	}
}
