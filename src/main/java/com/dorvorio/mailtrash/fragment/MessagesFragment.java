/*
 * Shows one account's mails in a ListView through a MailTrashMessageAdapter built for that
 * account. The adapter can only be made once the fragment is added, its list view exists and an
 * account is set, so setAccount and onActivityCreated both lead into defineAdapter, which builds
 * it once and afterwards only refreshes it. Row taps and delete-button taps are turned into the
 * listed message and forwarded to the host activity, which onAttach requires to implement the
 * listener.
 */
package com.dorvorio.mailtrash.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.activity.IMailTrashListener;
import com.dorvorio.mailtrash.adapter.MailTrashMessageAdapter;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

/**
 * Lists the mails of one account that are not deleted. Browse and delete actions are passed to
 * the host activity through IMailTrashListener.
 */
public class MessagesFragment extends Fragment {
	
	private MailTrashAccountVO mAccount;
	private ListView mListView;
	private MailTrashMessageAdapter mAdapter;
	
	/**
	 * Set in onAttach and cleared in onDetach; the forwarding methods skip the call while it is
	 * null.
	 */
	private IMailTrashListener mListener;
	
	/**
	 * Set account and refresh fragment
	 * @param account
	 */
	public void setAccount(MailTrashAccountVO account){
		// As in MessageFragment, the adapter is rebuilt only when the account reference changes.
		if (mAccount != account) {
			mAdapter = null;
			mAccount = account;
		}
		// Called even for the same account, so a second call with it only refreshes the rows;
		// before the view exists it does nothing and onActivityCreated builds the adapter later.
		defineAdapter();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, when attached, instead of
			// at the first tap.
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
		View v = inflater.inflate(R.layout.fragment_messages, container, false);
		
		mListView = (ListView) v.findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list of mails that are not deleted.
				browseMessage((MailTrashMessageVO) mAdapter.getItem(position));
			}
		});
		
		return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Back from the message screen the view is new, so its list needs an adapter again.
		mAdapter = null;
		defineAdapter();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Define the adapter
	 */
	private void defineAdapter(){
		// All three are needed: getActivity gives the adapter its context only while added, and
		// the list and account must exist; otherwise the call is a no-op.
		if (isAdded() && mListView != null && mAccount != null){
			if (mAdapter == null){
				mAdapter = new MailTrashMessageAdapter(getActivity(), mAccount);
				mAdapter.setOnDeleteClickListener(new MailTrashMessageAdapter.OnDeleteMessageListener() {
					@Override
					public void onClick(View v, int position) {
						// The position comes from the adapter's button tag, so it indexes the same
						// list that getItem reads.
						deleteMessage((MailTrashMessageVO) mAdapter.getItem(position));
					}
				});
				// The list only gets an adapter when a new one is built; a later call with one in
				// place just notifies it.
				mListView.setAdapter(mAdapter);
			} else mAdapter.notifyDataSetChanged();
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
	 * Delete a message
	 * Tell the listener
	 * @param message
	 */
	private void deleteMessage(MailTrashMessageVO message){
		if (mListener != null) mListener.deleteMessage(message);
	}
}
