package com.dorvorio.mailtrash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.dorvorio.mailtrash.activity.MailTrashActivity;

import mailservice.MailServices;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * Runs the app in Robolectric against the mail-service replacement, with the user's taps.
 * AsyncTasks run at once on the main thread, so each step ends when the main looper is idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static MailServices services;
    protected MailTrashActivity activity;
    protected MailTrashApplication app;

    @Before
    public void pointTheNetworkAtTheMailServices() throws IOException {
        if (services == null) services = MailServices.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(services.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected MailTrashActivity launch() {
        activity = Robolectric.buildActivity(MailTrashActivity.class).setup().get();
        app = (MailTrashApplication) activity.getApplication();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Answers yes to the dialog on screen. */
    protected static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void tapRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected void tapRowDelete(int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.getAdapter().getView(position, null, list).findViewById(R.id.buttonDelete).performClick();
        idle();
    }

    protected String text(int viewId) {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }
}
