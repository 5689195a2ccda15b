/*
 * Shows the active temporary mail account with a countdown refreshed every second, plus a list of
 * stored accounts, and passes user actions (create, browse, delete) to the host activity through
 * IMailTrashListener. setAccounts copies the given list into mAccounts, which is handed to the
 * adapter and indexed by the click handlers. updateScreen does nothing until the preferences are
 * loaded in onActivityCreated and the fragment is added. While time remains it re-posts itself one
 * second later, and onPause removes the pending post. The host activity must implement
 * IMailTrashListener or onAttach throws.
 */
package com.dorvorio.mailtrash.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvorio.mailtrash.MailTrashUtils;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.activity.IMailTrashListener;
import com.dorvorio.mailtrash.activity.PrefActivity;
import com.dorvorio.mailtrash.adapter.MailTrashAccountAdapter;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountsFragment extends Fragment {
	
	/**
	 * Account shown in the header; when null or expired, the create button is shown instead.
	 */
	private MailTrashAccountVO mActiveAccount;
	/**
	 * Cleared and refilled in place rather than replaced, so the adapter and the click handlers
	 * keep working on the same list object.
	 */
	private ArrayList<MailTrashAccountVO> mAccounts = new ArrayList<MailTrashAccountVO>();
	protected SharedPreferences prefs;
	/**
	 * Together with the runnable this forms the countdown loop: the runnable calls updateScreen,
	 * which posts the runnable again after one second.
	 */
	protected Handler mTimeRemainingHandler = new Handler();
	protected Runnable mTimeRemainingRunnable;
	
	private TextView mAccountAddress, mAccountTime, mAccountCount;
	private RelativeLayout mCurrentAccountLayout;
	private ImageButton mClipboardButton;
	private Button mCreateButton;
	private ListView mListView;
	private MailTrashAccountAdapter mAdapter;
	
	private IMailTrashListener mListener;
	
	/**
	 * Set accounts and refresh fragment
	 * @param currentAccount
	 * @param accounts
	 */
	public void setAccounts(MailTrashAccountVO currentAccount, List<MailTrashAccountVO> accounts){
		mActiveAccount = currentAccount;
		// Dropping the adapter makes defineAdapter build a new one and set it on the list instead
		// of only notifying the old one.
		mAdapter = null;
		// If the fragment is not added yet, only mAccounts is filled here, and onActivityCreated
		// builds the adapter from it later.
		defineAdapter(accounts);
		updateScreen();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mListener = (IMailTrashListener) activity;
		} catch (ClassCastException e) {
			// The host activity must implement IMailTrashListener; failing activities get a
			// clearer message here.
			throw new ClassCastException(activity.toString()
					+ " must implement IMailTrashListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTimeRemainingRunnable = new Runnable() {
			@Override
			public void run() {
				updateScreen();
			}
		};
		
		if (mAccounts == null) mAccounts = new ArrayList<MailTrashAccountVO>();
		setHasOptionsMenu(false);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_accounts, container, false);
		
		mCurrentAccountLayout = (RelativeLayout) v.findViewById(R.id.currentAccountLayout);
		mCurrentAccountLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The header is only visible while the active account has time left, as set in
				// updateScreen.
				browseAccount(mActiveAccount);
			}
		});
		mAccountAddress = (TextView) v.findViewById(R.id.emailText);
		mAccountTime = (TextView) v.findViewById(R.id.emailTime);
		mAccountCount = (TextView) v.findViewById(R.id.bullet);
		mClipboardButton = (ImageButton) v.findViewById(R.id.buttonCopy);
		mClipboardButton.setFocusable(false);
		mClipboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyEmailToClipboard();
				
			}
		});
		mCreateButton = (Button) v.findViewById(R.id.buttonCreate);
		mCreateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();				
			}
		});
		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setFocusable(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setFastScrollEnabled(true);
		mListView.setScrollingCacheEnabled(false);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mAccounts directly, the same list the adapter was built over.
				browseAccount(mAccounts.get(position));
			}
		});
		
		return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	  
		// Until prefs is set, isReady is false and updateScreen leaves the views untouched.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Builds the adapter from any accounts stored by an earlier setAccounts call.
		defineAdapter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateScreen();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the one-second loop while paused; onResume starts it again through updateScreen.
		mTimeRemainingHandler.removeCallbacks(mTimeRemainingRunnable);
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
		updateScreen();
	}
	
	/**
	 * Update user interface
	 */
	private void updateScreen(){
		if (isReady()){
			// Removing any pending post first means repeated calls from refresh, setAccounts or
			// the runnable never stack several loops.
			mTimeRemainingHandler.removeCallbacks(mTimeRemainingRunnable);
			if (mActiveAccount!=null && !mActiveAccount.isExpired()){
				mAccountAddress.setText(mActiveAccount.emailAddress);
				mAccountCount.setText(String.format("%d", mActiveAccount.getMailsCount()));
				
				Date today = new Date();
				// Whole seconds left, truncated by integer division: an endDate 90,500 ms ahead
				// gives 90.
				long timeLeft = (mActiveAccount.endDate.getTime() - today.getTime()) / 1000;
				if (timeLeft <= 0) timeLeft = 0;
				
				mAccountTime.setText(String.format(getString(R.string.timeLeft), timeLeft));
				// When timeLeft is 0 (an account not yet flagged expired but past its endDate),
				// the loop stops and control falls through to show the create button.
				if (timeLeft>0){
					mTimeRemainingHandler.postDelayed(mTimeRemainingRunnable, DateUtils.SECOND_IN_MILLIS);
					mCreateButton.setVisibility(View.GONE);
					mCurrentAccountLayout.setVisibility(View.VISIBLE);
					return;
				}
			}
			mCreateButton.setVisibility(View.VISIBLE);
			mCurrentAccountLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Define the adapter
	 * @param listAccounts
	 */
	private void defineAdapter(List<MailTrashAccountVO> listAccounts){
		// Elements are copied one by one; a null list leaves mAccounts empty.
		mAccounts.clear();
		if (listAccounts != null){
			for (int iA = 0; iA<listAccounts.size(); iA++){
				mAccounts.add(listAccounts.get(iA));
			}
		}
		defineAdapter();
	}
	
	/**
	 * Define the adapter
	 */
	private void defineAdapter(){
		// Needs an attached activity for the adapter's context and the list view from
		// onCreateView.
		if (isAdded() && mAccounts!=null){
			if (mAdapter == null){
				mAdapter = new MailTrashAccountAdapter( getActivity(), mAccounts );
				mAdapter.setOnDeleteClickListener(new MailTrashAccountAdapter.OnDeleteAccountListener() {
					@Override
					public void onClick(View v, int position) {
						// The adapter reports a position, which is looked up in mAccounts.
						deleteAccount(mAccounts.get(position));
					}
				});
				mListView.setAdapter(mAdapter);
			} else mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Copy active account to Clipboard
	 */
	private void copyEmailToClipboard(){
		if (mActiveAccount != null){
			// Before Honeycomb only the older android.text ClipboardManager exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				clipboard.setText(mActiveAccount.emailAddress);  
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 	getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				if (clipboard == null) return;
				
				ClipData cdata =  ClipData.newPlainText("Email",	mActiveAccount.emailAddress);
				if (cdata == null) return;
				
				clipboard.setPrimaryClip(cdata);
			}
			// PREF_CLOSE_ON_COPY defaults to false; when it is on, the task goes to the
			// background, and when MailTrashUtils.isBB() is true the toast is skipped.
			if (	prefs.getBoolean(PrefActivity.PREF_CLOSE_ON_COPY, false) ) {
				getActivity().moveTaskToBack(true);
				if (MailTrashUtils.isBB()) return;
			} 
			
			Toast toast = Toast.makeText(getActivity(), R.string.onClipboard, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Test if fragment is ready
	 * @return true when preferences are loaded and the fragment is added
	 */
	private Boolean isReady(){
		return (prefs != null && isAdded()) ? true : false;
	}
	
	/**
	 * Create a new account
	 * Tell the listener
	 */
	private void createAccount(){
		// After onDetach the listener is null and the click does nothing.
		if (mListener != null) mListener.createAccount();
	}
	
	/**
	 * Browse an account
	 * Tell the listener
	 * @param account
	 */
	private void browseAccount(MailTrashAccountVO account){
		if (mListener != null) mListener.browseAccount(account);
	}
	
	/**
	 * Show account's information
	 * Tell the listener
	 * @param account
	 */
	@SuppressWarnings("unused")
	private void showAccountInfo(MailTrashAccountVO account){
		if (mListener != null) mListener.showAccountInfo(account);
	}
	
	/**
	 * Delete an account
	 * Tell the listener
	 * @param account
	 */
	private void deleteAccount(MailTrashAccountVO account){
		if (mListener != null) mListener.deleteAccount(account);
	}
}
