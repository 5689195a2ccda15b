/*
 * Main screen of the app. It shows an accounts list, a message list or a single message as the
 * fragment tagged "master" in one container, and on wide layouts it adds a fixed detail fragment.
 * The selected account and message live in mAccount and mMessage. updateFragment reads the current
 * master fragment again and hands it those selections, and it runs on every back-stack change, on
 * resume and after each background task. Account creation, account closing and message fetching
 * run in AsyncTasks that load a provider class by name through reflection. Two Handlers repost
 * runnables: one polls for mail at the preferred interval, the other reloads the banner ad, and
 * onPause stops both.
 */
package com.dorvorio.mailtrash.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvorio.mailtrash.MailTrashApplication;
import com.dorvorio.mailtrash.MailTrashUtils;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.fragment.AccountsFragment;
import com.dorvorio.mailtrash.fragment.MessageFragment;
import com.dorvorio.mailtrash.fragment.MessagesFragment;
import com.dorvorio.mailtrash.provider.GrrLaProvider;
import com.dorvorio.mailtrash.provider.GuerrillaMailBIZ;
import com.dorvorio.mailtrash.provider.GuerrillaMailBlockProvider;
import com.dorvorio.mailtrash.provider.GuerrillaMailCOM;
import com.dorvorio.mailtrash.provider.GuerrillaMailDE;
import com.dorvorio.mailtrash.provider.GuerrillaMailNET;
import com.dorvorio.mailtrash.provider.GuerrillaMailORG;
import com.dorvorio.mailtrash.provider.IMailProvider;
import com.dorvorio.mailtrash.provider.SharkLasersProvider;
import com.dorvorio.mailtrash.provider.Spam4MeProvider;

import java.util.ArrayList;

/**
 * The overridden public methods such as createAccount, browseAccount and deleteMessage are the
 * IMailTrashListener callbacks; each one either asks for confirmation or changes the selection and
 * then shows the matching screen.
 */
public class MailTrashActivity extends FragmentActivity implements IMailTrashListener {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Milliseconds between ad reloads, so 15000 is 15 seconds; updateAds and onResume both use it
	 * as their postDelayed delay.
	 */
	private static final int ADS_REFRESH = 15000;

	/**
	 * True only when the layout holds an in-layout detail fragment; it picks the tablet menu and
	 * makes updateFragment feed detailsFragment as well.
	 */
	private Boolean mTwoPanel = false;
	/**
	 * Reassigned from the fragment manager by updateFragment, so right after a commit it can still
	 * point at the fragment that was replaced.
	 */
	private Fragment masterFragment = null;
	/**
	 * Found by id in onCreate; it is only used when mTwoPanel is true.
	 */
	private MessageFragment detailsFragment = null;

	private SharedPreferences prefs;
	private MailTrashApplication app;

	/**
	 * Selections shared by the menu logic, updateFragment and the tasks; change them through
	 * setAccount and setMessage so each change is logged.
	 */
	private MailTrashAccountVO mAccount;
	private MailTrashMessageVO mMessage;

	/**
	 * Created by showLoading before an account is created; onProgressUpdate rewrites its text for
	 * each provider that is tried.
	 */
	private ProgressDialog mProgressDialog;

	// * Ads */

	private AdView mAdView;
	private Runnable mAdsUpdateRunnable;
	/**
	 * Built at field initialisation, which happens on the main thread, so its runnables run on the
	 * UI thread too.
	 */
	private Handler mAdsUpdateHandler = new Handler();

	// * Periodic update */
	private int freq_update = 0;
	/**
	 * Each run checks the current mAccount, and checkMessages posts this runnable again, so
	 * polling keeps looping while freq_update is non-zero.
	 */
	private Runnable mMsgCheckRunnable;
	private Handler mMsgCheckHandler = new Handler();

	/**
	 * Stores the account, logs it and sets the title to the app name followed by the address, then
	 * keeps mMessage in step with the account. For example, going from account 1 to account 2
	 * while mMessage.accountID is 1 selects account 2's first undeleted message, which is null if
	 * every message there is deleted.
	 */
	private void setAccount(MailTrashAccountVO account) {
		mAccount = account;
		if (mAccount != null) {
			Crashlytics.log("Account " + account.emailAddress);
			setTitle(getResources().getString(R.string.appName) + " - " + mAccount.emailAddress);
		} else {
			Crashlytics.log("No account");
			setTitle(getResources().getString(R.string.appName));
		}

		// when the user changes an account,
		// we need to provide an associated message
		if (mAccount != null && mAccount.messages != null && mAccount.messages.size() > 0) {
			// The first message not deleted is picked only when the current one belongs to another
			// account. Staying on the same account keeps the selection.
			if (mMessage == null || mMessage.accountID != mAccount.ID)
				setMessage(firstMessage(mAccount.messages));
		} else
			setMessage(null);
	}

	/**
	 * The first message that is not deleted, or null when there is none.
	 */
	private static MailTrashMessageVO firstMessage(ArrayList<MailTrashMessageVO> messages) {
		// Scans in list order and returns on the first hit, so an empty list or one with every
		// message deleted gives null.
		for (MailTrashMessageVO message : messages)
			if (!message.getDeleted())
				return message;
		return null;
	}

	private MailTrashAccountVO getAccount() {
		return mAccount;
	}

	/**
	 * Only stores and logs the message; screens show it only after the next updateFragment.
	 */
	private void setMessage(MailTrashMessageVO message) {
		mMessage = message;
		if (mMessage != null) {
			Crashlytics.log("Message " + mMessage.subject);
		} else {
			Crashlytics.log("No message");
		}
	}

	private MailTrashMessageVO getMessage() {
		return mMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		this.app = (MailTrashApplication) getApplication();
		// make the object runnable and executable
		mMsgCheckRunnable = new Runnable() {
			@Override
			public void run() {
				checkMessages(mAccount);
			}
		};

		// The window feature must be requested before setContentView adds content, or Android
		// throws; showSpinner depends on this feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		mAdView = (AdView) this.findViewById(R.id.adView);
		// When isBB is true, the ad view is hidden and mAdsUpdateRunnable stays null, which is why
		// onPause and onResume test the same condition before using it.
		if (MailTrashUtils.isBB()) {
			mAdView.setVisibility(View.GONE);
		} else {
			// make the object runnable and executable
			mAdsUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					updateAds();
				}
			};
			// Loads the first ad at once; updateAds then schedules each later reload itself.
			updateAds();
		}
		// The listener only logs ad events and changes nothing on screen.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("Ads", "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("Ads", "failed to receive ad (" + errorCode + ")");
			}

			@Override
			public void onAdOpened() {
				Log.d("Ads", "onAdOpened");
			}

			@Override
			public void onAdClosed() {
				Log.d("Ads", "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				Log.d("Ads", "onAdLeftApplication");
			}
		});

		// Each push or pop hands the new master fragment the current selections and rebuilds the
		// menu, because onCreateOptionsMenu chooses its resource by the type of masterFragment.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				updateFragment();
				ActivityCompat.invalidateOptionsMenu(MailTrashActivity.this);
			}
		});

		masterFragment = new AccountsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The accounts list is the first master fragment and is not put on the back stack, so
		// every later screen pops back to it.
		ft.replace(R.id.mainContainer, masterFragment, "master");
		ft.commit();

		detailsFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
		// A fragment can be found by id and still not be in the layout; only a detail fragment
		// inside the layout turns on two-panel mode.
		mTwoPanel = (detailsFragment != null && detailsFragment.isInLayout());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop message check and ad refresh.
		mMsgCheckHandler.removeCallbacks(mMsgCheckRunnable);
		if (!MailTrashUtils.isBB())
			mAdsUpdateHandler.removeCallbacks(mAdsUpdateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();

		// The preference stores seconds as a string, so the default "30" becomes 30000 ms; "0"
		// turns polling off.
		freq_update = Integer.parseInt(prefs.getString(PrefActivity.PREF_FREQ, "30")) * 1000;
		// With polling off, no check runs here; checkMessages would also not post the runnable
		// again.
		if (freq_update != 0)
			checkMessages(mAccount);

		updateFragment();

		// Restarts the ad cycle that onPause removed; the first reload comes after 15 seconds.
		if (!MailTrashUtils.isBB())
			mAdsUpdateHandler.postDelayed(mAdsUpdateRunnable, ADS_REFRESH);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (mTwoPanel) {
			inflater.inflate(R.menu.tablet_menu, menu);
		} else {
			if (masterFragment instanceof AccountsFragment)
				inflater.inflate(R.menu.accounts_menu, menu);
			else if (masterFragment instanceof MessagesFragment)
				inflater.inflate(R.menu.messages_menu, menu);
			else if (masterFragment instanceof MessageFragment)
				inflater.inflate(R.menu.message_menu, menu);

		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Boolean hasActiveAccount = (app.getActiveAccount() != null);
		Boolean hasAccount = (getAccount() != null);
		Boolean isActiveAccount = hasAccount && (app.getActiveAccount() == getAccount());
		Boolean hasMessage = (getMessage() != null);

		MenuItem mi = menu.findItem(R.id.menu_refresh);
		if (mi != null) {
			mi.setEnabled(isActiveAccount);
		}

		mi = menu.findItem(R.id.menu_new_account);
		if (mi != null) {
			mi.setVisible(!hasActiveAccount);
		}

		mi = menu.findItem(R.id.menu_close_account);
		if (mi != null) {
			mi.setVisible(isActiveAccount);
		}

		mi = menu.findItem(R.id.menu_delete_msg);
		if (mi != null) {
			mi.setVisible(hasAccount);
			mi.setEnabled(hasMessage);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Polls the active account and restarts the poll timer; the item is enabled only when
			// that account is the one being shown.
			checkMessages(app.getActiveAccount());
			if (mTwoPanel) {
				detailsFragment.refresh();
			} else {
				if (masterFragment instanceof MessageFragment)
					((MessageFragment) masterFragment).refresh();
			}
			return true;

		case R.id.menu_new_account:
			createAccount();
			return true;

		case R.id.menu_close_account:
			askForCloseAccount(app.getActiveAccount());
			return true;

		case R.id.menu_pref:
			Intent prefIntent = new Intent(this, PrefActivity.class);
			startActivity(prefIntent);
			return true;

		case R.id.menu_delete_msg:
			askForDeleteMessage(getMessage());
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private boolean checkPlayServices() {
		return true;
	}

	/**
	 * On the accounts screen this reloads the account list and resets the selection to the active
	 * account, which can also change mMessage through setAccount. The other screens just receive
	 * the current selections. Two-panel mode always pushes the message to the detail pane as well.
	 */
	private void updateFragment() {
		masterFragment = getSupportFragmentManager().findFragmentByTag("master");
		if (masterFragment instanceof AccountsFragment) {
			app.refreshAccounts();
			setAccount(app.getActiveAccount());
			((AccountsFragment) masterFragment).setAccounts(getAccount(), app.getAccounts());
		} else if (masterFragment instanceof MessagesFragment) {
			((MessagesFragment) masterFragment).setAccount(getAccount());
		} else if (masterFragment instanceof MessageFragment) {
			((MessageFragment) masterFragment).setMessage(getMessage(), getAccount());
		}

		if (mTwoPanel) {
			detailsFragment.setMessage(getMessage(), getAccount());
		}
		ActivityCompat.invalidateOptionsMenu(this);
	}

	/**
	 * A null account is ignored. The dialog cannot be dismissed without an answer. Yes removes the
	 * account only through the application, with no provider call, and clears the selection when
	 * the removed account is the current one.
	 */
	private void askForDeleteAccount(MailTrashAccountVO account) {
		if (account != null) {
			final MailTrashAccountVO accountToDelete = account;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(String.format(getString(R.string.alert_deleteAccount), accountToDelete.emailAddress));
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					app.deleteAccount(accountToDelete);
					if (accountToDelete == mAccount)
						setAccount(null);
					updateFragment();
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Unlike deletion, confirming here starts CloseAccountTask, which contacts the account's
	 * provider before the application drops the account.
	 */
	private void askForCloseAccount(MailTrashAccountVO account) {
		final MailTrashAccountVO accountToClose = account;
		if (accountToClose != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(String.format(getString(R.string.alert_closeAccount), accountToClose.emailAddress));
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					CloseAccountTask task = new CloseAccountTask();
					task.execute(accountToClose);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private class CloseAccountTask extends AsyncTask<MailTrashAccountVO, MailTrashAccountVO, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(MailTrashAccountVO... accounts) {
			Boolean retValue = false;
			for (MailTrashAccountVO accountToClose : accounts) {
				try {
					IMailProvider service = (IMailProvider) Class.forName(accountToClose.providerID).newInstance();
					retValue = service.closeAccount(accountToClose);
					if (retValue)
						app.closeAccount(accountToClose);
				} catch (Exception e) {
					e.printStackTrace();
					retValue = false;
				}
			}
			return retValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The selection is cleared whatever the outcome; a failure is only written to the
			// crash log.
			closeOptionsMenu();
			setAccount(null);
			updateFragment();
			if (!result)
				Crashlytics.log(getResources().getString(R.string.onErrorClose));
		};
	}

	/**
	 * Cancels any pending poll, starts a fetch only when online with a non-null, unexpired
	 * account, and then schedules the next poll in any case. Polling therefore continues while
	 * offline, and a manual refresh pushes the next automatic poll a full interval away, for
	 * example 30000 ms.
	 */
	private void checkMessages(MailTrashAccountVO account) {
		// On arrête le timer pour réinitialiser
		mMsgCheckHandler.removeCallbacks(mMsgCheckRunnable);
		if (MailTrashUtils.isOnline(getApplicationContext())) {
			if (account != null && !account.isExpired()) {
				CheckMessagesTask task = new CheckMessagesTask();
				task.execute(account);
			}
		}
		if (freq_update != 0)
			mMsgCheckHandler.postDelayed(mMsgCheckRunnable, freq_update);
	}

	private class CheckMessagesTask extends AsyncTask<MailTrashAccountVO, Void, ArrayList<MailTrashMessageVO>> {
		@Override
		protected void onPreExecute() {
			// Shows the title-bar spinner; onPostExecute hides it again.
			showSpinner();
		}

		@Override
		protected ArrayList<MailTrashMessageVO> doInBackground(MailTrashAccountVO... mt) {
			ArrayList<MailTrashMessageVO> messages = new ArrayList<MailTrashMessageVO>();
			try {
				MailTrashAccountVO account = mt[0];
				IMailProvider service = (IMailProvider) Class.forName(account.providerID).newInstance();
				if (account.messages != null && account.messages.size() > 0)
					messages = service.getMessages(account, account.messages.get(0));
				else
					messages = service.getMessages(account);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<MailTrashMessageVO> messages) {
			hideSpinner();
			// Only a non-empty result is stored, but updateFragment runs either way so the screens
			// redraw.
			if (messages != null && messages.size() > 0) {
				app.addMessages(messages);
				// The first fetched message not deleted is selected only when nothing is selected
				// yet, so a poll never moves the user away from the message being read.
				if (getMessage() == null)
					setMessage(firstMessage(messages));
			}
			updateFragment();
		}
	}

	/**
	 * Rejects a null message or one already marked deleted, logging each case. Yes passes the
	 * message to the application and clears the selection only if this same object is the selected
	 * one.
	 */
	private void askForDeleteMessage(MailTrashMessageVO message) {
		if (message == null) {
			Crashlytics.log("Trying to delete a null message");
			return;
		}

		if (message.getDeleted()) {
			Crashlytics.log("Trying to delete an already deleted message");
			return;
		}

		final MailTrashMessageVO messageToDelete = message;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(String.format(getString(R.string.alert_deleteMessage), messageToDelete.subject));
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				app.deleteMessage(messageToDelete);
				if (messageToDelete == getMessage())
					setMessage(null);
				updateFragment();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * When offline, this shows a long toast and returns false; callers skip their work on false.
	 */
	private boolean checkIfOnline() {
		boolean retValue = true;

		// Check if the Internet is accessible
		if (!MailTrashUtils.isOnline(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getString(R.string.alert_connection), Toast.LENGTH_LONG).show();
			retValue = false;
		}

		return retValue;
	}

	private void showSpinner() {
		setProgressBarIndeterminateVisibility(true);
	}

	private void hideSpinner() {
		setProgressBarIndeterminateVisibility(false);
	}

	private void showLoading() {
		// The final true makes the dialog indeterminate; hideLoading closes it.
		mProgressDialog = ProgressDialog.show(MailTrashActivity.this, getString(R.string.alert_wait), getString(R.string.alert_loading), true);
	}

	private void hideLoading() {
		// Dismisses only while the dialog is showing, so a second call does nothing.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	@Override
	public void createAccount() {
		if (checkIfOnline()) {
			CreateEmailTask task = new CreateEmailTask();
			String[] providerList = new String[] { GuerrillaMailBlockProvider.class.getName(), SharkLasersProvider.class.getName(), GuerrillaMailCOM.class.getName(), GuerrillaMailNET.class.getName(),
					GuerrillaMailBIZ.class.getName(), GuerrillaMailORG.class.getName(), GuerrillaMailDE.class.getName(), GrrLaProvider.class.getName(), Spam4MeProvider.class.getName() };
			MailTrashUtils.shuffleArray(providerList);

			task.execute(providerList);
		}
	}

	private class CreateEmailTask extends AsyncTask<String, String, MailTrashAccountVO> {
		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected MailTrashAccountVO doInBackground(String... mailClassNames) {
			MailTrashAccountVO mailTrash = null;

			// Try to create account again if failed with other service(s)
			for (String mailClassName : mailClassNames) {
				try {

					publishProgress(mailClassName);

					IMailProvider service = (IMailProvider) Class.forName(mailClassName).newInstance();
					mailTrash = service.createAccount();

					if (mailTrash != null) {
						// stop at the first provider that succeeds
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
					mailTrash = null;
				}
			}

			return mailTrash;
		}

		@Override
		protected void onProgressUpdate(String... classNames) {
			try {
				String className = classNames[0];
				// The package and the word "Provider" are stripped for display.
				// "com.dorvorio.mailtrash.provider.SharkLasersProvider" becomes "SharkLasers", while
				// "GuerrillaMailCOM" stays unchanged.
				className = className.substring(className.lastIndexOf(".") + 1).replace("Provider", "");
				mProgressDialog.setMessage(getString(R.string.alert_creating, className));
			} catch (Exception e) {
				// Any failure, such as an empty argument array, falls back to the generic loading
				// text.
				mProgressDialog.setMessage(getString(R.string.alert_loading));
			}
		}

		@Override
		protected void onCancelled() {
			closeOptionsMenu();
			hideLoading();
		}

		@Override
		protected void onPostExecute(MailTrashAccountVO result) {
			closeOptionsMenu();
			hideLoading();

			if (result != null) {
				app.addAccount(result);
				setAccount(app.getActiveAccount());
				updateFragment();
				checkMessages(result);
			} else {
				final Toast toast = Toast.makeText(MailTrashActivity.this, R.string.onErrorCreate, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};
	}

	@Override
	public void browseAccount(MailTrashAccountVO mt) {
		setAccount(mt);
		if (!(masterFragment instanceof MessagesFragment)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mainContainer, new MessagesFragment(), "master");
			ft.addToBackStack(null);
			ft.commit();
			// The back-stack callback also runs before the accounts screen is replaced, and resets
			// the account to the active one: the chosen account, as the application now holds it,
			// is set again once the swap is done.
			getSupportFragmentManager().executePendingTransactions();
			setAccount(app.getAccount(mt.ID));
			updateFragment();
		} else {
			updateFragment();
		}
	}

	@Override
	public void showAccountInfo(MailTrashAccountVO mt) {
		String info;
		if (mt != null && checkIfOnline()) {
			try {
				IMailProvider service = (IMailProvider) Class.forName(mt.providerID).newInstance();
				info = service.getAccountInfo(mt, MailTrashActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(info);
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}

	@Override
	public void deleteAccount(MailTrashAccountVO account) {
		// Only asks for confirmation; the deletion itself happens in the dialog's Yes handler.
		askForDeleteAccount(account);
	}

	@Override
	public void browseMessage(MailTrashMessageVO message) {
		setMessage(message);
		if (mTwoPanel || masterFragment instanceof MessageFragment) {
			updateFragment();
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.mainContainer, new MessageFragment(), "master");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void showMessageInfo(MailTrashMessageVO message) {
		if (message != null && checkIfOnline()) {
			String info;
			try {
				IMailProvider service = (IMailProvider) Class.forName(message.providerID).newInstance();
				info = service.getMessageInfo(message, MailTrashActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(info);
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}

	@Override
	public void updateMessage(MailTrashMessageVO message) {
		if (message != null) {
			app.updateMessage(message);
		}
	}

	@Override
	public void deleteMessage(MailTrashMessageVO message) {
		askForDeleteMessage(message);
	}

	/**
	 * Removing the pending runnable before posting keeps exactly one reload scheduled, even when
	 * this is called from onCreate and from the runnable itself. The emulator is registered as a
	 * test device, and the keywords come from a string resource.
	 */
	private void updateAds() {
		// Killing timer until the end of refresh
		mAdsUpdateHandler.removeCallbacks(mAdsUpdateRunnable);

		AdRequest request = new AdRequest.Builder().addKeyword(getString(R.string.ads_keywords)).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mAdView.loadAd(request);

		// Starting timer do we have a new refresh
		mAdsUpdateHandler.postDelayed(mAdsUpdateRunnable, ADS_REFRESH);
	}
}
