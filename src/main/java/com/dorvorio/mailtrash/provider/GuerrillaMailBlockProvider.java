/*
 * Speaks to the remote disposable-mail JSON API with one blocking HttpURLConnection request per
 * method, and maps the replies onto account and message objects with Gson. createAccount stores
 * the raw creation reply in account.providerInfo, and every later call parses sid_token back out
 * of it to append to the URL. getMessages and getMessageContent compare the token in each reply
 * with the stored one; when it has changed, they write it back and set isDirty so the caller can
 * persist the account. Each message keeps its list entry as JSON in providerInfo, which
 * getMessageContent and getMessageInfo parse again.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dorvorio.mailtrash.MailTrashApplication;
import com.dorvorio.mailtrash.MailTrashConfiguration;
import com.dorvorio.mailtrash.MailTrashUtils;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GuerrillaMailBlockProvider implements IMailProvider {
	
	/**
	 * Each method appends an f= function name plus its own query parameters to this endpoint.
	 */
	private static final String SERVICE_URL = "http://api.guerrillamail.com/ajax.php";
	
	/**
	 * One Gson instance shared by every parse and serialization in this provider.
	 */
	private Gson gson=new Gson();
	
	//Response class
	private class GuerrilaServiceInfo{
		/**
		 * Shape of the creation reply. The whole reply stays in providerInfo, and only sid_token
		 * and email_timestamp are read back from it later.
		 */
		@SerializedName("email_addr")
		public String email_addr;
		@SerializedName("email_timestamp")
		public String email_timestamp;
		@SerializedName("sid_token")
		public String sid_token;
	}
	
	private class EmailClass{
		/**
		 * One entry of a list reply. Each message's providerInfo holds this object re-serialized,
		 * and later calls parse it again for mail_id, sender and timestamp.
		 */
		@SerializedName("mail_id")
		public String mail_id;
		@SerializedName("mail_from")
		public String mail_from;
		@SerializedName("mail_subject")
		public String mail_subject;
		@SerializedName("mail_excerpt")
		public String mail_excerpt;
		@SerializedName("mail_timestamp")
		public String mail_timestamp;
		@SerializedName("mail_date")
		public String mail_date;
		@SerializedName("mail_read")
		public String mail_read;
	}
	
	private class EmailContentClass{
		/**
		 * Reply to a single fetch; besides the body it may carry a refreshed sid_token.
		 */
		@SerializedName("mail_id")
		public String mail_id;
		@SerializedName("mail_from")
		public String mail_from;
		@SerializedName("mail_subject")
		public String mail_subject;
		@SerializedName("mail_excerpt")
		public String mail_excerpt;
		@SerializedName("mail_timestamp")
		public String mail_timestamp;
		@SerializedName("mail_date")
		public String mail_date;
		@SerializedName("mail_read")
		public String mail_read;
		@SerializedName("mail_recipient")
		public String mail_recipient;
		@SerializedName("mail_body")
		public String mail_body;
		@SerializedName("content_type")
		public String content_type;
		@SerializedName("sid_token")
		public String sid_token;
	}
	
	private class GetEmailList{
		/**
		 * Reply to a list poll; only list and sid_token are read here.
		 */
		@SerializedName("list")
		public ArrayList<EmailClass> list;
		@SerializedName("count")
		public int count;
		@SerializedName("email")
		public String email;
		@SerializedName("sid_token")
		public String sid_token;
		@SerializedName("ts")
		public String ts;
		@SerializedName("users")
		public int users;
	}
	
	
	
	public GuerrillaMailBlockProvider(){		
	}

	
	@Override
	public MailTrashAccountVO createAccount() {
		String url=SERVICE_URL + "?f=get_email_address";
		url+="&ip="+MailTrashUtils.getIPaddress();
		// The user agent can contain spaces and slashes, so it is URL-encoded before being added.
		url+="&agent="+URLEncoder.encode(MailTrashUtils.getUserAgent());
		url+="&lang=en";
		
		
		// Device time taken before the request, used to check the service's timestamp against the
		// local clock.
		Date startDate = new Date();
		MailTrashAccountVO newAccount=null;
		
		String response;
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          
          conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
          conn.setReadTimeout(MailTrashConfiguration.netTimeout);
          
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.connect();
          response = AsyncHttpRequest.toString(conn.getInputStream());
          conn.disconnect();
        }catch (Throwable throwable){
        	// Any connection or read failure returns null; subclasses test for null before
        	// rewriting the address.
        	return newAccount;
        }
        
        GuerrilaServiceInfo account_info = gson.fromJson(response, GuerrilaServiceInfo.class);
        
        // email_timestamp is in Unix seconds; multiplying by 1000 gives the milliseconds Date
        // expects.
        Date remoteDate = new Date(Long.parseLong(account_info.email_timestamp) * 1000);
        
        //End time is one hour after the remote creation time
        GregorianCalendar end = new GregorianCalendar();
        end.setTime(remoteDate);
        end.add(GregorianCalendar.HOUR, 1);
        Date endDate = end.getTime();
        
        //If the remaining time looks wrong, count one hour from the current date instead
        long secondsLeft=(end.getTime().getTime()-startDate.getTime())/1000;
        // With matching clocks about 3600 seconds remain. Outside the 2000 to 4000 range the
        // clocks disagree, so start and end fall back to local time. Example: a device clock two
        // hours ahead gives roughly 3600 - 7200 = -3600, the test fails, and the account runs from
        // startDate to one hour later.
        if (!(secondsLeft>=2000 && secondsLeft<=4000)){
        	remoteDate=startDate;
        	
        	GregorianCalendar localEnd = new GregorianCalendar();
            localEnd.setTime(startDate);
            localEnd.add(GregorianCalendar.HOUR, 1);
            endDate = localEnd.getTime();
        }
        
        newAccount= new MailTrashAccountVO();
        newAccount.emailAddress=account_info.email_addr;
        newAccount.startDate=remoteDate;
        newAccount.endDate=endDate;
        newAccount.providerID=this.getClass().getName();
        // The full reply is kept so later calls can recover sid_token and email_timestamp.
        newAccount.providerInfo=response;
        
        return newAccount;
	}

	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account) {
		return getMessages(account, null);
	}

	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account, MailTrashMessageVO lastMessage) {
		String url=SERVICE_URL + "?f=check_email";
		if (lastMessage==null){
			url+="&seq=0";
		}else{
			// Passes the last known uid as seq; the loop below drops any entry with that same id.
			url+="&seq="+lastMessage.uid;
		}
		//Add token...
		GuerrilaServiceInfo account_info = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
		
		// The token comes from the stored reply; a newer one from this call is saved after the
		// loop.
		url+="&sid_token="+account_info.sid_token;
		
		String response;
		try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          
          conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
          
          conn.setDoInput(true);
          conn.setDoOutput(true);
          
          conn.connect();
          response = AsyncHttpRequest.toString(conn.getInputStream());
          conn.disconnect();
        }catch (Throwable throwable){
        	// A failed request returns an empty list and leaves the stored token unchanged.
        	return new ArrayList<MailTrashMessageVO>();
        }
        
        GetEmailList emails = gson.fromJson(response, GetEmailList.class);
        
        ArrayList<MailTrashMessageVO> messages=new ArrayList<MailTrashMessageVO>();
        for (int i=0; i < emails.list.size(); i++){
        	EmailClass email=emails.list.get(i);
        	
        	// Skips the entry whose mail_id equals lastMessage.uid, treating two nulls as equal,
        	// so the anchor message is not returned again.
        	if (lastMessage==null || !(email.mail_id==null ? lastMessage.uid==null : email.mail_id.equals(lastMessage.uid))){
        	
	        	Date emailDate = new Date(Long.parseLong(email.mail_timestamp) * 1000);
	        	MailTrashMessageVO newMessage = new MailTrashMessageVO();
	        	newMessage.uid=email.mail_id;
	        	newMessage.accountID=account.ID;
	        	newMessage.providerID=this.getClass().getName();
	        	// Stores the raw list entry so getMessageContent and getMessageInfo can read its
	        	// fields later.
	        	newMessage.providerInfo=gson.toJson(email);
	        	
	        	newMessage.emailFrom=email.mail_from;
	        	// Only the account's own address is known as the recipient, and list entries carry
	        	// no CC data.
	        	newMessage.emailTo=new String[] {account.emailAddress};
	        	newMessage.emailCc=new String[] {};
	        	newMessage.subject=email.mail_subject;
	        	newMessage.date=emailDate;
	        	newMessage.setRead(false);
	        	newMessage.setDeleted(false);
	        	
	        	//Message with id 1 comes from the service itself - set it as deleted
	        	if ("1".equals(newMessage.uid))
	        		newMessage.setDeleted(true);
	        	
	        	messages.add(newMessage);
        	
        	}
        }
		
		//See if we need to save a more current session_token
		GuerrilaServiceInfo accountNew = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
		// Null-aware comparison: a token appearing, vanishing or changing all count as a change.
		if (accountNew.sid_token==null ? emails.sid_token!=null : !accountNew.sid_token.equals(emails.sid_token)){
			accountNew.sid_token=emails.sid_token;
            // Only sid_token is replaced; the rest of the creation reply, including
            // email_timestamp, is kept, and isDirty tells the caller to persist it.
            account.providerInfo= gson.toJson(accountNew);
            account.isDirty=true;
		}
		
		return messages;
	}

	@Override
	public String getMessageContent(MailTrashAccountVO account, MailTrashMessageVO message) {
		String url=SERVICE_URL + "?f=fetch_email";
		// mail_id is taken from the JSON stored on the message at list time, not from message.uid.
		EmailClass email_info=gson.fromJson(message.providerInfo, EmailClass.class);
		
		GuerrilaServiceInfo account_info = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
		
		url+="&email_id="+email_info.mail_id;
		url+="&sid_token="+account_info.sid_token;
		
		String result = "";
		String response;
		try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          
          conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
          
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.connect();
          response = AsyncHttpRequest.toString(conn.getInputStream());
          conn.disconnect();
        }catch (Throwable throwable){
        	// A network failure yields the empty string and leaves the token untouched.
        	return result;
        }
        
		
		EmailContentClass email_content = gson.fromJson(response, EmailContentClass.class);
		
		result=email_content.mail_body;
		
		if (!"".equalsIgnoreCase(result)){
	        //Replace the service's redirect links with the decoded target
	        Pattern pat = Pattern.compile("/res.php\\?r=1&amp;n=[a-z]+&amp;q=([^\\\"^&]+)", Pattern.MULTILINE);
	        
	        // The pattern finds redirect links to res.php written with HTML-escaped ampersands,
	        // and captures q up to the next quote, caret or ampersand. Each whole match becomes
	        // the URL-decoded q. Example: /res.php?r=1&amp;n=ab&amp;q=a%20b is replaced by a b.
	        StringBuffer body = new StringBuffer();
		    Matcher matcher = pat.matcher(result);

		    while (matcher.find()) {
		        // quoteReplacement keeps any $ or backslash in the decoded text literal, instead
		        // of letting it be read as a group reference.
		        matcher.appendReplacement(body, Matcher.quoteReplacement(URLDecoder.decode(matcher.group(1))));
		    }
		    matcher.appendTail(body);
		    
		    // Only a non-empty body is wrapped in a minimal HTML document.
		    result = "<html><head/><body>"+ body.toString() +"</body></html>";
		}
		
		// Same token refresh as in getMessages. It reuses the object parsed to build the URL, so
		// its other fields are written back unchanged.
		if (account_info.sid_token==null ? email_content.sid_token!=null : !account_info.sid_token.equals(email_content.sid_token)){
			account_info.sid_token=email_content.sid_token;
			account.providerInfo=gson.toJson(account_info);
			account.isDirty=true;
		}
        
		return result;
	}


	@Override
	public Boolean closeAccount(MailTrashAccountVO account) {
		String url=SERVICE_URL + "?f=forget_me";
		
		
        url+="&ip="+MailTrashUtils.getIPaddress();
        url+="&agent="+URLEncoder.encode(MailTrashUtils.getUserAgent());
		url+="&email_addr="+account.emailAddress;
		
	    GuerrilaServiceInfo account_info = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
	    
	    url+="&sid_token="+account_info.sid_token;
	    
		String response;
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          
          conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
          
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.connect();
          response = AsyncHttpRequest.toString(conn.getInputStream());
          conn.disconnect();
        }catch (Throwable throwable){
        	return false;
        }

        // A reply not starting with true is only logged. Once the request has completed the method
        // returns true, so false means a network failure only.
        if (!response.trim().startsWith("true")){
        	Log.d(MailTrashApplication.LOG, "closeAccount =>"+ response);
        }
        
		return true;
	}

	@Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {
        GuerrilaServiceInfo account_info = gson.fromJson(account.providerInfo, GuerrilaServiceInfo.class);
        
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.info_service));
        sb.append("\n");
        // Subclasses rebrand their info text by replacing this literal, so changing it changes
        // their output too.
        sb.append("GuerrillaMailBlock");
        
        sb.append("\n\n");
        sb.append(context.getString(R.string.info_account));
        sb.append("\n");
        sb.append(account.emailAddress);
        
        // Shows the service's own creation time, which can differ from startDate when
        // createAccount fell back to the local clock.
        Date remoteDate = new Date(Long.parseLong(account_info.email_timestamp) * 1000);
        sb.append("\n\n");
        sb.append(context.getString(R.string.info_created));
        sb.append("\n");
        sb.append(DateFormat.getDateTimeInstance().format(remoteDate));
        
        sb.append("\n\n");
        sb.append(context.getString(R.string.info_validity_1));
		return sb.toString();
	}

	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
        EmailClass message_info = gson.fromJson(message.providerInfo, EmailClass.class);
        
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.info_service));
        sb.append("\n");
        sb.append("GuerrillaMailBlock");
        
        sb.append("\n\n");
        sb.append(context.getString(R.string.info_from));
        sb.append("\n");
        sb.append(message_info.mail_from);
        
        Date remoteDate = new Date(Long.parseLong(message_info.mail_timestamp) * 1000);
        sb.append("\n\n");
        sb.append(context.getString(R.string.info_created));
        sb.append("\n");
        sb.append(DateFormat.getDateTimeInstance().format(remoteDate));
        
        sb.append("\n\n");
        // The empty string selects the not-loaded text; any other body value selects the loaded
        // one.
        if ("".equals(message.body)){
        	sb.append(context.getString(R.string.info_not_loaded));
        }else{
        	sb.append(context.getString(R.string.info_loaded));
        }

		return sb.toString();
	}

}
