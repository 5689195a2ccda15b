/*
 * Holds one temporary mailbox account: its address, provider data, start and end of validity, and
 * its loaded messages. It can count the messages not flagged deleted and tell whether the end date
 * has passed.
 */
package com.dorvorio.mailtrash.data;

import java.util.ArrayList;
import java.util.Date;

public class MailTrashAccountVO
{
	public long ID;
	public String providerID;
	public String providerInfo;
	public String emailAddress;
	public Date startDate;
	public Date endDate;
	public Boolean isDirty;
	
	public ArrayList<MailTrashMessageVO> messages; 
	
	public MailTrashAccountVO() {
		providerID = "";
		providerInfo = "";
		emailAddress = "";
		startDate = new Date(); 
		messages = new ArrayList<>();
        isDirty = false;
	}
	
	public int getMailsCount() {
		int count = 0;
		for (MailTrashMessageVO m : messages) {
			if (!m.getDeleted()) {
				count++;
			}
		}
		return count;
	}

    /**
     * True when endDate is now or earlier; the constructor leaves endDate null, so it must be
     * assigned (the repository reads it from the stored expire date) before this is called.
     */
    public Boolean isExpired() {
        if (endDate.compareTo(new Date()) <= 0) {
            return true;
        } else {
            return false;
        }

    }

}
