/*
 * Checks rules that span the app and its store: retried and impossible loads, a mail chosen while
 * another fails, which account may be active, how the store treats a repeated mail uid, and the
 * pure helpers in the utilities and the quoted-printable decoder. Accounts built by account() go
 * straight into the app, so a test can pick their end and creation times freely.
 */
package com.dorvorio.mailtrash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.data.MailTrashRepository;
import com.dorvorio.mailtrash.provider.TittBitProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

public class RulesTest extends AppTestCase {

    /**
     * endOffset counts from now, so a negative value makes an account that is already over;
     * created is an absolute time in milliseconds.
     */
    private static MailTrashAccountVO account(String address, long endOffset, long created) {
        MailTrashAccountVO account = new MailTrashAccountVO();
        account.emailAddress = address;
        account.providerID = TittBitProvider.class.getName();
        account.startDate = new Date(created);
        account.endDate = new Date(System.currentTimeMillis() + endOffset);
        return account;
    }

    @Test
    public void aFailedLoadToastsAndIsTriedAgainOnRefreshAnExpiredMailWithNoBodyCantLoad() {
        MailTrashAccountVO account = browseMails("Retry");
        // Port 1 breaks every request, so opening the row fails to fetch its body.
        System.setProperty("http.proxyPort", "1");
        tapRow(0);
        assertEquals(app.getString(R.string.message_onErrorLoad), ShadowToast.getTextOfLatestToast());

        System.setProperty("http.proxyPort", String.valueOf(services.port()));
        // With the port back, a refresh on the open message retries the load that failed.
        menu(R.id.menu_refresh);
        WebView web = (WebView) activity.findViewById(R.id.messageView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Retry</p>"));

        services.deliver(account.emailAddress, "fay@example.com", "Gone", "<p>too late</p>");
        menu(R.id.menu_refresh);
        // The new mail is listed but its body never fetched when the account is ended a second
        // ago.
        endIn(-1000);
        // Two Backs return to the accounts screen, where row 0 then opens the ended account's
        // mails.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        tapRow(0);
        int gone = 0;
        while (!((MailTrashMessageVO) list().getAdapter().getItem(gone)).subject.equals("Gone")) gone++;
        tapRow(gone);
        web = (WebView) activity.findViewById(R.id.messageView);
        // With no stored body and the account over, the page shows the can't-load text through
        // loadData, so the data is decoded before the search.
        assertTrue(Uri.decode(shadowOf(web).getLastLoadData().data).contains(app.getString(R.string.message_cantLoad)));
    }

    @Test
    public void aMailChosenWhileAnotherFailsToLoadIsLoadedAfterIt() {
        browseMails("One", "Two", "Three");
        MailTrashMessageVO third = (MailTrashMessageVO) list().getAdapter().getItem(2);
        tapRow(0);
        System.setProperty("http.proxyPort", "1");
        // The first Next fails on the broken port; the second is made before idle(), while the
        // first load's result is still pending.
        activity.findViewById(R.id.nextMessage).performClick();
        System.setProperty("http.proxyPort", String.valueOf(services.port()));
        activity.findViewById(R.id.nextMessage).performClick();
        idle();

        WebView web = (WebView) activity.findViewById(R.id.messageView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>" + third.subject + "</p>"));
    }

    @Test
    public void onlyTheNewestAccountCanBeActiveAndOnlyWhileItLasts() {
        launch();
        // The newest account has already ended, so none is active: only the newest may be, and
        // only while it lasts.
        app.addAccount(account("older@example.com", 3600000, System.currentTimeMillis() - 60000));
        app.addAccount(account("newer@example.com", -1000, System.currentTimeMillis()));
        assertNull(app.getActiveAccount());
        assertEquals(2, app.getAccounts().size());

        // Deleting the newest leaves the older, still-running one as newest, so it becomes active
        // and leaves the list of other accounts.
        app.deleteAccount(app.getAccounts().get(0));
        assertEquals("older@example.com", app.getActiveAccount().emailAddress);
        assertTrue(app.getAccounts().isEmpty());
        // getAccount by ID gives the very object the app holds as active.
        assertSame(app.getActiveAccount(), app.getAccount(app.getActiveAccount().ID));
    }

    @Test
    public void theStoreKeepsOneRowAMailUidAndWritesOnlyStoredMails() {
        launch();
        app.addAccount(account("one@example.com", 3600000, System.currentTimeMillis()));
        MailTrashRepository repository = new MailTrashRepository(app);
        repository.open();
        MailTrashMessageVO first = new MailTrashMessageVO();
        first.uid = "42";
        first.accountID = app.getActiveAccount().ID;
        first.subject = "Once";
        first.date = new Date();
        first.emailTo = new String[] {"a@example.com", "b@example.com"};
        first.setRead(false);
        first.setDeleted(false);
        MailTrashMessageVO again = new MailTrashMessageVO();
        again.uid = "42";
        again.subject = "Twice";
        // Updating a mail that was never inserted reports false.
        assertFalse(repository.updateMessage(first));

        assertTrue(repository.insertMessage(first));
        // A second insert with the same uid is refused but receives the stored row's ID, and the
        // row keeps the first subject.
        assertFalse(repository.insertMessage(again));
        assertEquals(first.ID, again.ID);
        MailTrashMessageVO stored = repository.getAccountMessages(app.getActiveAccount()).get(0);
        // An unknown account ID gives null.
        assertNull(repository.getAccount(-1));
        repository.close();
        assertEquals("Once", stored.subject);
        // The recipient array keeps its items and order through the store.
        assertArrayEquals(first.emailTo, stored.emailTo);
    }

    @Test
    public void utilsShuffleJoinAndTellToday() {
        String[] items = {"a", "b", "c", "d", "e"};
        MailTrashUtils.shuffleArray(items);
        // The shuffled order is random, so only the items are checked: sorted, they must equal the
        // input.
        String[] sorted = items.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new String[] {"a", "b", "c", "d", "e"}, sorted);

        assertEquals("a;b", MailTrashUtils.arrayToString(new String[] {"a", "b"}, ";"));
        assertEquals("", MailTrashUtils.arrayToString(null, ";"));
        assertTrue(MailTrashUtils.isDateToday(new Date()));
        // Date(0) is the epoch, never today.
        assertFalse(MailTrashUtils.isDateToday(new Date(0)));
    }

    @Test
    public void quotedPrintableJoinsSoftBreaksAndRefusesMalformedInput() throws Exception {
        // Hex pairs are decoded as bytes in the given charset, and a trailing = before CRLF joins
        // the two lines.
        assertEquals("café au lait", TittBitProvider.decodeQuotedPrintable("caf=C3=A9 au=\r\n lait", "UTF-8"));
        // A non-hex pair or an escape cut short gives null rather than a partial string.
        assertNull(TittBitProvider.decodeQuotedPrintable("bad =ZZ", "UTF-8"));
        assertNull(TittBitProvider.decodeQuotedPrintable("cut =4", "UTF-8"));
    }
}
