/*
 * Drives the screens as a user would and checks what they show: the mail list, deleting and
 * stepping through mails, deleting an older account, the copy button, the settings and their
 * effect on checks and images, the end of an account's time, and the two-panel layout on a large
 * screen. The type of the master fragment tells which screen is on top, and rows are rebuilt from
 * the adapter so their colors follow its data.
 */
package com.dorvorio.mailtrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvorio.mailtrash.activity.PrefActivity;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.data.MailTrashRepository;
import com.dorvorio.mailtrash.fragment.AccountsFragment;
import com.dorvorio.mailtrash.fragment.MessageFragment;
import com.dorvorio.mailtrash.fragment.MessagesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ScreenJobsTest extends AppTestCase {

    private Fragment master() {
        // The fragment in the main panel carries the tag master, so its type tells which screen is
        // shown.
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private MailTrashMessageVO item(int position) {
        return (MailTrashMessageVO) list().getAdapter().getItem(position);
    }

    private int background(View row) {
        // Row backgrounds are ColorDrawables: an unread row has the unread color and a read one
        // color 0, transparent.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private void idleFor(int seconds) {
        // Moves the main looper clock forward, running the timed checks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void browsingListsTheMailsNotDeletedUnreadMarkedAndBackReturns() {
        browseMails("One", "Two");

        assertTrue(master() instanceof MessagesFragment);
        // The two delivered mails are listed; the deleted uid 1 mail is not.
        assertEquals(2, list().getAdapter().getCount());
        View row = row(0);
        assertEquals("eve@example.com", ((TextView) row.findViewById(R.id.msgFrom)).getText().toString());
        assertEquals(item(0).subject, ((TextView) row.findViewById(R.id.msgSubject)).getText().toString());
        assertEquals(app.getColor(R.color.unread_back), background(row));

        tapRow(0);
        activity.onBackPressed();
        idle();
        // Opening the mail marked it read, so after Back its rebuilt row has no color.
        assertEquals(0, background(row(0)));
        activity.onBackPressed();
        idle();
        // A second Back leaves the mail list for the accounts screen.
        assertTrue(master() instanceof AccountsFragment);
    }

    @Test
    public void deletingAMailFromItsRowOrTheMessageMenuTakesItOutOfListAndCount() {
        browseMails("One", "Two");
        MailTrashMessageVO first = item(0);
        tapRowDelete(0);
        yes();

        // The list's own object is marked deleted, and both the list and the account's count drop
        // to 1.
        assertTrue(first.getDeleted());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, app.getActiveAccount().getMailsCount());

        tapRow(0);
        // The other way to delete: the message screen's menu item, also confirmed.
        menu(R.id.menu_delete_msg);
        yes();
        assertEquals(0, app.getActiveAccount().getMailsCount());
        assertTrue(stored().get(0).messages.stream().allMatch(MailTrashMessageVO::getDeleted));

        ShadowAlertDialog.reset();
        // A mail that is already deleted gets no confirmation dialog.
        activity.deleteMessage(first);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nextAndPreviousStepThroughTheListedMailsAfterADeletion() {
        browseMails("One", "Two", "Three");
        MailTrashMessageVO last = item(2);
        // Deleting the middle mail leaves two listed, so from the first, Next goes straight to the
        // last.
        tapRowDelete(1);
        yes();
        tapRow(0);

        MessageFragment message = (MessageFragment) master();
        activity.findViewById(R.id.nextMessage).performClick();
        idle();
        assertSame(last, message.getMessage());
        // At the last listed mail, Next is disabled.
        assertFalse(activity.findViewById(R.id.nextMessage).isEnabled());
        activity.findViewById(R.id.previousMessage).performClick();
        idle();
        assertFalse(message.getMessage().getDeleted());
        // Back at the first listed mail, Previous is disabled.
        assertFalse(activity.findViewById(R.id.previousMessage).isEnabled());
    }

    @Test
    public void deletingAnOlderAccountRemovesItAndItsMails() {
        MailTrashAccountVO account = create();
        menu(R.id.menu_close_account);
        yes();
        // The closed address is now the one older account listed.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(account.emailAddress, ((TextView) row(0).findViewById(R.id.accountEmail)).getText().toString());

        tapRowDelete(0);
        yes();
        assertTrue(app.getAccounts().isEmpty());
        // The account leaves both the app and the store, and its mails go with it.
        assertTrue(stored().isEmpty());
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        assertTrue(repository.getAccountMessages(account).isEmpty());
        repository.close();
    }

    @Test
    public void copyPutsTheAddressOnTheClipboardOrClosesTheApp() {
        MailTrashAccountVO account = create();
        tap(R.id.buttonCopy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.emailAddress, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.onClipboard), ShadowToast.getTextOfLatestToast());
        // By default copying leaves the app in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With close-on-copy set, the same tap moves the task to the back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_close_on_copy", true).commit();
        tap(R.id.buttonCopy);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void settingsShowTheChosenFrequencyWhichIsTheDelayOfTheNextCheckAndLoadImages() {
        MailTrashAccountVO account = create();
        menu(R.id.menu_pref);
        assertEquals(PrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The provider setting is not offered on this screen.
        assertNull(prefs.findPreference(PrefActivity.PREF_PROVIDER));
        ListPreference freq = (ListPreference) prefs.findPreference(PrefActivity.PREF_FREQ);
        freq.setValue("60");
        // The summary shows the label of the chosen value.
        assertEquals("Every minute", freq.getSummary().toString());

        // Pause and resume make the activity take up the new frequency.
        controller.pause().resume();
        idle();
        services.deliver(account.emailAddress, "eve@example.com", "Late", "<p>late</p>");
        // The next check comes 60 seconds after resume: nothing counted at 59, the mail counted at
        // 60.
        idleFor(59);
        assertEquals("0", text(R.id.bullet));
        idleFor(1);
        assertEquals("1", text(R.id.bullet));

        // A frequency of 0 stops timed checks: ten minutes later the new mail is still not
        // counted.
        freq.setValue("0");
        controller.pause().resume();
        idle();
        services.deliver(account.emailAddress, "eve@example.com", "Never", "<p>never</p>");
        idleFor(600);
        assertEquals("1", text(R.id.bullet));

        tap(R.id.currentAccountLayout);
        tapRow(0);
        // Network images stay blocked until the load-images setting is on; resume applies the
        // change to the open message.
        assertTrue(((WebView) activity.findViewById(R.id.messageView)).getSettings().getBlockNetworkImage());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_load_images", true).commit();
        controller.pause().resume();
        assertFalse(((WebView) activity.findViewById(R.id.messageView)).getSettings().getBlockNetworkImage());
    }

    @Test
    public void atTheEndOfItsTimeTheAccountExpiresAndChecksStop() throws Exception {
        MailTrashAccountVO account = create();
        services.deliver(account.emailAddress, "eve@example.com", "Unread", "<p>unread</p>");
        // Four seconds left; the refresh below runs while the account is still active.
        endIn(4000);
        menu(R.id.menu_refresh);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCreate).getVisibility());

        // The end is timed on the real clock, so each round sleeps 200 ms and also moves the
        // looper, for at most 30 rounds, until Create shows again.
        for (int i = 0; i < 30 && activity.findViewById(R.id.buttonCreate).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(200);
            idleFor(1);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCreate).getVisibility());
        Thread.sleep(1000); // the count shows 0 in the account's last second
        assertTrue(app.isMailExpired());
        // After expiry no more requests are made, even over 90 seconds of looper time.
        int checks = services.requests().size();
        idleFor(90);
        assertEquals(checks, services.requests().size());

        controller.pause().resume();
        idle();
        // Row 0 of the accounts list opens the expired account; its one unread mail is listed
        // without the unread color.
        tapRow(0);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(0, background(row(0)));
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenShowsTheFirstMailThenTheChosenOneInTheDetailPanel() {
        MailTrashAccountVO account = create();
        MessageFragment detail = (MessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        assertNull(detail.getMessage());
        // Before any mail, the detail panel shows its empty state.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.noMessage).getVisibility());
        Menu menu = actionBarMenu();
        // On a large screen the delete-mail item is in the main menu, while Create stays hidden.
        assertNotNull(menu.findItem(R.id.menu_delete_msg));
        assertFalse(menu.findItem(R.id.menu_new_account).isVisible());

        services.deliver(account.emailAddress, "eve@example.com", "Wide", "<p>Wide</p>");
        menu(R.id.menu_refresh);
        // The first mail after a refresh is shown in the detail panel without a tap.
        assertEquals("Wide", detail.getMessage().subject);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.messageLayout).getVisibility());
        assertEquals("Wide", ((TextView) detail.getView().findViewById(R.id.msgSubject)).getText().toString());

        services.deliver(account.emailAddress, "eve@example.com", "Tall", "<p>Tall</p>");
        menu(R.id.menu_refresh);
        // A later mail does not replace the one already shown.
        assertEquals("Wide", detail.getMessage().subject);
        tap(R.id.currentAccountLayout);
        // Row order varies, so the row whose subject is the second mail is picked.
        tapRow(item(0).subject.equals("Tall") ? 0 : 1);
        // Choosing a mail keeps the list in the main panel and shows the mail in the detail panel.
        assertTrue(master() instanceof MessagesFragment);
        assertEquals("Tall", ((TextView) detail.getView().findViewById(R.id.msgSubject)).getText().toString());
    }
}
