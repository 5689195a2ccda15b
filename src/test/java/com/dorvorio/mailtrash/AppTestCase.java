/*
 * Base for the app's Robolectric tests. Before each test it routes http through a local proxy at
 * the shared mail services, then offers steps that drive the real activity as a user would. The
 * high-level helpers chain these steps: create launches and taps Create, browseMails also delivers
 * mails, refreshes and opens the mail list. stored and endIn bypass the screens and read or write
 * the store through a fresh repository opened and closed around the call.
 */
package com.dorvorio.mailtrash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;

import com.dorvorio.mailtrash.activity.MailTrashActivity;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashRepository;

import mailservice.MailServices;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Runs the app in Robolectric against the mail-service replacement, with the user's taps.
 * AsyncTasks run at once on the main thread, so each step ends when the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so the first test starts the server and later tests reuse it.
     */
    protected static MailServices services;
    protected ActivityController<MailTrashActivity> controller;
    protected MailTrashActivity activity;
    protected MailTrashApplication app;

    @Before
    public void pointTheNetworkAtTheMailServices() throws IOException {
        if (services == null) services = MailServices.start(0);
        // These system properties send the app's http connections through the proxy at the
        // services' port; tests that set the port to 1 make every request fail.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(services.port()));
        // Makes an AsyncTask's background work run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected MailTrashActivity launch() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MailTrashActivity.class).setup();
        activity = controller.get();
        app = (MailTrashApplication) activity.getApplication();
        idle();
        return activity;
    }

    /** Launches the app and taps Create. */
    protected MailTrashAccountVO create() {
        launch();
        tap(R.id.buttonCreate);
        // Null when creation failed, as when every service fails.
        return app.getActiveAccount();
    }

    /** Creates an address that has received the given subjects, and opens its mails. */
    protected MailTrashAccountVO browseMails(String... subjects) {
        MailTrashAccountVO account = create();
        // Each subject is also the body, wrapped in a paragraph, so a test can look for
        // "<p>subject</p>" in the shown page.
        for (String subject : subjects) services.deliver(account.emailAddress, "eve@example.com", subject, "<p>" + subject + "</p>");
        // The refresh pulls the new mails into the app before the account's row is tapped to open
        // its list.
        menu(R.id.menu_refresh);
        tap(R.id.currentAccountLayout);
        return account;
    }

    /** The accounts, with their mails, as the store holds them. */
    protected List<MailTrashAccountVO> stored() {
        // A separate repository reads what was written, not the objects the app holds in memory.
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        List<MailTrashAccountVO> accounts = repository.getAllAccounts();
        repository.close();
        return accounts;
    }

    /** Stores a new end date for the active account, as if its time had run on. */
    protected MailTrashAccountVO endIn(long millis) {
        MailTrashAccountVO account = app.getActiveAccount();
        // A negative value ends the account in the past: endIn(-1000) ends it a second ago. The
        // app's own active object is changed in place, so it matches the stored date.
        account.endDate = new java.util.Date(System.currentTimeMillis() + millis);
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        repository.updateAccount(account);
        repository.close();
        return account;
    }

    protected static void idle() {
        // Runs every task due now on the main looper without moving its clock; timed checks need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Taps the item in the menu that the action bar shows; it must be visible and enabled. */
    protected void menu(int itemId) {
        // Reads the menu the action bar shows, so an item the activity hid counts as hidden here
        // too.
        Menu menu = actionBarMenu();
        MenuItem item = menu.findItem(itemId);
        assertTrue("menu item can't be tapped", item != null && item.isVisible() && item.isEnabled());
        // Runs the item through the activity's item handler, as a tap on it would.
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** The menu that the action bar in the window shows. */
    protected Menu actionBarMenu() {
        idle();
        return actionMenuView(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search of the view tree; returns the first ActionMenuView found, or null.
     */
    private static ActionMenuView actionMenuView(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionMenuView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers yes to the dialog on screen. */
    protected static void yes() {
        // Uses the last alert dialog built, so the step must follow the action that opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    protected View row(int position) {
        // Builds a fresh row with no view to recycle, so its look reflects the adapter's data now,
        // not what was last drawn.
        return list().getAdapter().getView(position, null, list());
    }

    protected void tapRow(int position) {
        // Calls the list's item click listener with this row, position and id, as a real tap
        // would.
        list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
        idle();
    }

    protected void tapRowDelete(int position) {
        row(position).findViewById(R.id.buttonDelete).performClick();
        idle();
    }

    protected String text(int viewId) {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }
}
