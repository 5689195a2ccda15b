/*
 * Displays one message of an account with previous and next buttons, fetching its body in the
 * background when it is not loaded yet. setMessage stores the message and, when the account object
 * changes, drops the adapter so that updateAdapter builds a MailTrashMessageAdapter for the new
 * account and finds the message's position by ID. updateScreen then draws the header and either
 * renders the body or starts LoadMessageBodyTask. The task loads the body through the provider
 * class named by the message, stores it in the message, reports it to MailTrashActivity and
 * redraws when done. The buttons only pass the neighbouring message to the listener's
 * browseMessage. An empty body means not loaded yet; ERROR_STRING means the fetch failed.
 */
package com.dorvorio.mailtrash.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvorio.mailtrash.MailTrashUtils;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.activity.IMailTrashListener;
import com.dorvorio.mailtrash.activity.MailTrashActivity;
import com.dorvorio.mailtrash.activity.PrefActivity;
import com.dorvorio.mailtrash.adapter.MailTrashMessageAdapter;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.provider.IMailProvider;

public class MessageFragment extends Fragment {
	
	/**
	 * Stored as the body when a fetch fails or returns an empty string; refresh resets it to "" so
	 * the body is fetched again.
	 */
	private static final String ERROR_STRING = "-- error --"; 
	private MailTrashAccountVO mAccount = null;
	private MailTrashMessageVO mMessage = null;
	/**
	 * Index of mMessage in the adapter, found by ID in updateAdapter; it drives the button states
	 * and the next and previous lookups.
	 */
	private int mCurrentPosition;
	
	private MailTrashMessageAdapter mAdapter;
	/**
	 * At most one fetch runs at a time: updateScreen starts none while this task's status is
	 * RUNNING.
	 */
	private LoadMessageBodyTask task = null;
	private SharedPreferences prefs;
	
	private TextView noMessageInfo, mFrom, mSubject, mDate;
	private RelativeLayout mMessageLayout;
	private ProgressBar taskProgress;
	private ImageButton mPreviousBtn, mNextBtn;
	private WebView mWebView;
	
	private IMailTrashListener mListener;
	
	/**
	 * Set account, current message and refresh fragment
	 * @param message
	 * @param account
	 */
	public void setMessage(MailTrashMessageVO message, MailTrashAccountVO account){
		mMessage = message;
		// Identity comparison: the same account object keeps its adapter, which is only notified.
		if (mAccount != account) {
			mAdapter = null;
			mAccount = account;
		}
		updateAdapter();
		updateScreen();
	}
	
	/**
	 * Get the current message
	 * @return the current message
	 */
	public MailTrashMessageVO getMessage(){
		return mMessage;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (IMailTrashListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IMailTrashListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message, container, false);
		
		noMessageInfo = (TextView) v.findViewById(R.id.noMessage);
		mMessageLayout	= (RelativeLayout) v.findViewById(R.id.messageLayout);
		
		mPreviousBtn = (ImageButton) v.findViewById(R.id.previousMessage);
		mPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browsePreviousMessage();
			}
		});
		mNextBtn = (ImageButton) v.findViewById(R.id.nextMessage);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browseNextMessage();
			}
		});
		
		mFrom  = (TextView) v.findViewById(R.id.msgFrom);
		mSubject = (TextView) v.findViewById(R.id.msgSubject);
		mDate = (TextView) v.findViewById(R.id.msgDate);
		mWebView = (WebView) v.findViewById(R.id.messageView);
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		
		
		taskProgress = (ProgressBar) v.findViewById(R.id.progressBar);
		// Reset along with the new views; updateAdapter computes the real position.
		mCurrentPosition = 0;
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Builds the adapter for any account set by an earlier setMessage call.
		updateAdapter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// PREF_LOAD_IMAGE defaults to false, so network images stay blocked unless the user turns
		// the preference on.
		mWebView.getSettings().setBlockNetworkImage(!prefs.getBoolean(PrefActivity.PREF_LOAD_IMAGE, false));
		updateScreen();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (task != null  && task.getStatus() != AsyncTask.Status.FINISHED  ) {
			// A cancelled task skips writing the body in doInBackground, and AsyncTask then does
			// not call onPostExecute.
			task.cancel(true);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Refresh ui
	 */
	public void refresh(){
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		
		// Clear a failed body so it is loaded again
		if (!mAccount.isExpired() && mMessage != null && ERROR_STRING.equalsIgnoreCase(mMessage.body)){
			// An empty body makes the following updateScreen start a new fetch, but only for an
			// account that has not expired.
			mMessage.body = "";
		}
		updateScreen();
	}
	
	/**
	 * Update user interface
	 */
	private void updateScreen(){
		if (isAdded()){
			// Hidden by default; onPreExecute shows it again if a fetch starts below.
			taskProgress.setVisibility(View.INVISIBLE);
			if (mAdapter!=null && mAdapter.getCount()!=0 && mMessage!=null){
				noMessageInfo.setVisibility(View.GONE);
				mMessageLayout.setVisibility(View.VISIBLE);
				
				if (mCurrentPosition == 0) mPreviousBtn.setEnabled(false);
				else mPreviousBtn.setEnabled(true);
				// With 5 messages, position 4 disables next and position 0 disables previous.
				if (mCurrentPosition == mAdapter.getCount()-1) mNextBtn.setEnabled(false);
				else mNextBtn.setEnabled(true);
				
				mFrom.setText(mMessage.emailFrom);
				// The subject is parsed as HTML, so entities and tags in it are rendered rather
				// than shown raw.
				mSubject.setText(Html.fromHtml(mMessage.subject));
				String formatedDate;
				// Messages from today show only the time, older ones only the date, both in the
				// device's format.
				if (MailTrashUtils.isDateToday(mMessage.date)){
					formatedDate = DateFormat.getTimeFormat(getActivity()).format(mMessage.date);
				} else {
					formatedDate = DateFormat.getDateFormat(getActivity()).format(mMessage.date);
				}
				mDate.setText(formatedDate);
				
				// A non-empty body, ERROR_STRING included, is rendered; the read flag is set once
				// and passed to the activity.
				if (!"".equalsIgnoreCase(mMessage.body)) {
					mWebView.loadDataWithBaseURL("http://fake.com", mMessage.body, "text/html", "utf-8", null);
					if (!mMessage.getRead()){
						mMessage.setRead(true);
						((MailTrashActivity) getActivity()).updateMessage(mMessage);
					} 
				} else {
					// An expired account cannot fetch, so a fixed notice is shown, URI-encoded as
					// loadData expects.
					if (mAccount.isExpired()) mWebView.loadData(Uri.encode("<i><pre>"+getString(R.string.message_cantLoad)+"</pre></i>", "utf-8"), "text/html", "utf-8");
					else {
						// If a fetch is running, possibly for another message, none is started;
						// onPostExecute redraws later and so picks up this message.
						if (task==null  || task.getStatus() != AsyncTask.Status.RUNNING ){
							// Get message body
							task = new LoadMessageBodyTask();
							task.execute(new MailTrashMessageVO[]{mMessage});

							// Empties the view while the body is being fetched.
							mWebView.loadData( Uri.encode("", "utf-8") , "text/html", "utf-8");
						}
					}
				} 
			} else {
				noMessageInfo.setVisibility(View.VISIBLE);
				mMessageLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Update the adapter
	 */
	private void updateAdapter(){
		if (isAdded() && mAccount != null){
			if (mAdapter == null){
				mAdapter = new MailTrashMessageAdapter(getActivity(), mAccount);
			} else mAdapter.notifyDataSetChanged();
			
			// Stays 0 when no adapter item has the message's ID.
			mCurrentPosition = 0;
			if (mMessage != null){
				for (int i=0; i<mAdapter.getCount(); i++){
					if (((MailTrashMessageVO)mAdapter.getItem(i)).ID == mMessage.ID){
						mCurrentPosition = i;
						break;
					}
				}
			}
		} 
	}
	
	/**
	 * Browse next message
	 * Tell the listener 
	 */
	private void browseNextMessage(){
		if (mAdapter!=null && mAdapter.getCount()!=0){
			if (mCurrentPosition + 1 < mAdapter.getCount()){
				// Steps through the adapter's items, the mails that are not deleted.
				browseMessage((MailTrashMessageVO) mAdapter.getItem(mCurrentPosition + 1));
			}
		}
   	}
	
	/**
	 * Browse previous message
	 * Tell the listener 
	 */
    private void browsePreviousMessage(){
    	// With a single message there is nothing to step back to.
    	if (mAdapter!=null && mAdapter.getCount()>1){
    		if (mCurrentPosition - 1 >= 0){
    			browseMessage((MailTrashMessageVO) mAdapter.getItem(mCurrentPosition - 1));
    		}
    	}
	}
	
    /**
     * Browse a message
	 * Tell the listener 
     * @param message
     */
	private void browseMessage(MailTrashMessageVO message){
		if (mListener != null) mListener.browseMessage(message);
	}
	
	/**
	 * Load message's body in a separate thread
	 */
	private class LoadMessageBodyTask extends AsyncTask<MailTrashMessageVO, Void,String > {

		@Override
		protected void onPreExecute() {
			taskProgress.setVisibility(View.VISIBLE);		
		}

		@Override
		protected String doInBackground(MailTrashMessageVO... messages) {
			// Only the first message passed to execute is loaded.
			MailTrashMessageVO message = messages[0];
			String body = null;
			try {
				// providerID holds a class name that is instantiated by reflection; it needs a
				// no-argument constructor and must implement IMailProvider, and any exception
				// turns the body into ERROR_STRING.
				IMailProvider service = (IMailProvider) Class.forName(message.providerID).newInstance();
				body = service.getMessageContent(mAccount, message);
				if ("".equalsIgnoreCase(body )) {
					body = ERROR_STRING;
				}

			} catch( Exception e){
				e.printStackTrace();
				body = ERROR_STRING; 
			}
			// A cancelled task leaves the message and the activity untouched.
			if (!isCancelled()){
				message.body = body;
				((MailTrashActivity) getActivity()).updateMessage(message);
			}
			// Handed to onPostExecute, which compares it with ERROR_STRING to choose between
			// redrawing and the error toast.
			return body;
		}

		@Override
		protected void onPostExecute(String result) {
			taskProgress.setVisibility(View.INVISIBLE);
			// This fetch is over, so a message chosen meanwhile can start its own.
			task = null;
			// On success the screen is redrawn. On error a toast is shown, and the body stays
			// ERROR_STRING until refresh(); a message chosen meanwhile that is not loaded yet is
			// drawn, and so fetched.
			if (!ERROR_STRING.equalsIgnoreCase(result)) {
				updateScreen();
			} else {
				Toast toast = Toast.makeText(getActivity(), R.string.message_onErrorLoad, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (mMessage != null && "".equalsIgnoreCase(mMessage.body)) updateScreen();
			}	
		}
	}

	
}
