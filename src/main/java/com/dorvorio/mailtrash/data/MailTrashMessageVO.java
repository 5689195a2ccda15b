/*
 * Holds one stored message with its addresses, subject, body and provider data. The read and
 * deleted flags are changed through setters that notify an optional MessageListener with the old
 * and new values, but only when the value actually changes.
 */
package com.dorvorio.mailtrash.data;

import java.util.Date;

public class MailTrashMessageVO
{
	public long ID;
	public long accountID;
	
	public String providerID;
	
	//permet d'identifier le message chez le fournisseur
	public String uid;
	
	public String providerInfo;
	
	public Date date;
	public String emailFrom;
	public String[] emailTo;
	public String[] emailCc;
	public String subject;
    /**
     * Both flags start as null, and writing mDeleted directly skips the listener.
     */
    private Boolean mRead;
    public Boolean mDeleted;
	public String body;

	public MessageListener listener;
	
	public MailTrashMessageVO() {
		ID = 0;
		providerID = "";
		providerInfo = "";
		emailFrom = "";
		body = "";
	}

    public Boolean getRead() {
        return mRead;
    }

    public void setRead(Boolean mRead) {
		// The comparison is between Boolean references, which gives value equality for autoboxed
		// values such as those the repository passes. The first call on a fresh object always
		// fires, with an old value of null.
		if (mRead != this.mRead) {
			Boolean oldvalue = this.mRead;
			this.mRead = mRead;
			if (listener != null) {
				listener.readChange(oldvalue, this.mRead);
			}
		}
    }

    public Boolean getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Boolean mDeleted) {
		if (mDeleted != this.mDeleted) {
			Boolean oldValue = this.mDeleted;
			this.mDeleted = mDeleted;
			if (listener != null) {
				listener.deletedChange(oldValue, this.mDeleted);
			}
		}
    }

    /**
     * An abstract class with empty default callbacks, so a subclass overrides only the change it
     * cares about.
     */
    public static abstract class MessageListener {

		public void readChange(Boolean oldvalue, Boolean newValue) {

		}

		public void deletedChange(Boolean oldvalue, Boolean newValue) {

		}
	}
	
}
