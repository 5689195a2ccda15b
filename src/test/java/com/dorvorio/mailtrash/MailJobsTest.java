/*
 * Checks the mail jobs end to end: creating an address, refreshing and timed checks, reading and
 * storing bodies, redirect links, closing an address, the info dialogs, and three providers that
 * share one request path and mail format. Each test delivers mails straight into the mail
 * services, then checks the screen, the store and the request log the services keep.
 */
package com.dorvorio.mailtrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;
import com.dorvorio.mailtrash.provider.IMailProvider;
import com.dorvorio.mailtrash.provider.SpamSaladProvider;
import com.dorvorio.mailtrash.provider.TemporaryEmailProvider;
import com.dorvorio.mailtrash.provider.TittBitProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MailJobsTest extends AppTestCase {

    /**
     * Counts the requests that carry the body-fetch function, so a later reading can be shown to
     * add none.
     */
    private long fetches() {
        return services.requests().stream().filter(r -> r.contains("f=fetch_email")).count();
    }

    @Test
    public void createGivesAnActiveStoredAddress() {
        MailTrashAccountVO account = create();

        assertNotNull(account);
        // The progress dialog is closed by the time create returns, yet its message still tells
        // which service was asked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Creating an address on "));
        assertEquals(account.emailAddress, stored().get(0).emailAddress);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.currentAccountLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCreate).getVisibility());
        assertEquals(account.emailAddress, text(R.id.emailText));
        assertEquals("0", text(R.id.bullet));
        // The time left is shown in seconds; the pattern accepts 3500 to 3599.
        assertTrue(text(R.id.emailTime).matches("35\\d\\d s left"));
    }

    @Test
    public void createOfflineToastsAndStoresNothing() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network isOnline is false, so Create ends at the toast and nothing is
        // stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(R.id.buttonCreate);

        assertEquals(app.getString(R.string.alert_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void createWithEveryServiceFailingToasts() {
        launch();
        // Port 1 makes every proxied request fail, so no service gives an address.
        System.setProperty("http.proxyPort", "1");
        tap(R.id.buttonCreate);

        assertEquals(app.getString(R.string.onErrorCreate), ShadowToast.getTextOfLatestToast());
        assertNull(app.getActiveAccount());
    }

    @Test
    public void refreshAndPollStoreAndCountNewMailButHideTheWelcomeMail() {
        MailTrashAccountVO account = create();
        services.deliver(account.emailAddress, "bob@example.com", "First", "<p>one</p>");
        menu(R.id.menu_refresh);

        assertEquals("1", text(R.id.bullet));
        // One delivery gives two stored mails: the delivered one and the one with uid 1, which is
        // stored but marked deleted, so the count stays 1.
        assertEquals(2, stored().get(0).messages.size());
        assertTrue(app.getActiveAccount().messages.stream().anyMatch(m -> m.uid.equals("1") && m.getDeleted()));

        services.deliver(account.emailAddress, "bob@example.com", "Second", "<p>two</p>");
        // Moving the looper clock 30 seconds lets a timed check run without a tap and count the
        // second mail.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("2", text(R.id.bullet));
    }

    @Test
    public void readingAMailFetchesItsBodyOnceShowsAndStoresIt() {
        browseMails("Hello");
        tapRow(0);

        WebView web = (WebView) activity.findViewById(R.id.messageView);
        // The body reaches the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Hello</p>"));
        MailTrashMessageVO message = stored().get(0).messages.stream().filter(m -> m.subject.equals("Hello")).findFirst().get();
        assertTrue(message.body.contains("<p>Hello</p>"));
        assertTrue(message.getRead());

        // The second opening must use the stored body: the fetch count may not grow.
        long fetched = fetches();
        activity.onBackPressed();
        idle();
        tapRow(0);
        assertEquals(fetched, fetches());
    }

    @Test
    public void aServiceRedirectLinkShowsItsTarget() {
        MailTrashAccountVO account = create();
        // The link goes through the service's redirect page, whose q parameter holds the real
        // target, percent-encoded.
        services.deliver(account.emailAddress, "gus@example.com", "Deal",
                "<a href=\"/res.php?r=1&amp;n=ab&amp;q=http%3A%2F%2Fshop.example%2F%24deal\">deal</a>");
        menu(R.id.menu_refresh);
        tap(R.id.currentAccountLayout);
        tapRow(0);

        WebView web = (WebView) activity.findViewById(R.id.messageView);
        // The shown page has the decoded q value as the href in place of the redirect link.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"http://shop.example/$deal\""));
    }

    @Test
    public void closingTheAddressForgetsItAndShowsCreateAgain() {
        MailTrashAccountVO account = create();
        // Create stays out of the menu while an address is active.
        assertFalse(actionBarMenu().findItem(R.id.menu_new_account).isVisible());
        menu(R.id.menu_refresh);
        menu(R.id.menu_close_account);
        yes();
        assertTrue(actionBarMenu().findItem(R.id.menu_new_account).isVisible());

        // Closing tells the service to forget the address: some request carries both the forget
        // function and the address.
        assertTrue(services.requests().stream().anyMatch(r -> r.contains("f=forget_me") && r.contains(account.emailAddress)));
        assertNull(app.getActiveAccount());
        // The closed address stays among the other accounts, marked expired.
        assertTrue(app.getAccounts().get(0).isExpired());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCreate).getVisibility());
    }

    @Test
    public void infoDialogsShowTheProviderText() {
        MailTrashAccountVO account = create();
        services.deliver(account.emailAddress, "carol@example.com", "Info", "<p>x</p>");
        menu(R.id.menu_refresh);

        // Called directly, without a menu tap, to read the dialog text.
        activity.showAccountInfo(account);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info.startsWith(app.getString(R.string.info_service)));
        assertTrue(info.contains(account.emailAddress));

        activity.showMessageInfo(app.getActiveAccount().messages.stream().filter(m -> !m.getDeleted()).findFirst().get());
        info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info.contains("carol@example.com"));
        // The mail's body was never fetched, so the info ends with the not-loaded note.
        assertTrue(info.endsWith(app.getString(R.string.info_not_loaded)));
    }

    @Test
    public void tittBitStyleServicesDeliverDecodedMail() {
        launch();
        IMailProvider[] providers = { new TittBitProvider(), new SpamSaladProvider(), new TemporaryEmailProvider() };
        // hosts[i] is the host that providers[i] must call.
        String[] hosts = { "www.tittbit.in", "www.spamsalad.in", "www.temporaryemail.us" };
        String body = "Un café noir = 2€, a body long enough for the service to cut its quoted-printable lines";
        for (int i = 0; i < providers.length; i++) {
            // Only one address can be active, so the previous one is deleted before the next
            // provider's is added.
            if (app.getActiveAccount() != null) app.deleteAccount(app.getActiveAccount());
            app.addAccount(providers[i].createAccount());
            // Pause and resume let the activity take up the account added straight into the app.
            controller.pause().resume();
            MailTrashAccountVO account = app.getActiveAccount();
            services.deliver(account.emailAddress, "dan@example.com", "Café", body);
            menu(R.id.menu_refresh);

            MailTrashMessageVO message = app.getActiveAccount().messages.get(0);
            assertEquals("Café", message.subject);
            assertTrue(message.body.contains(body));
            // The last request must go to this provider's host, so the refresh used the account's
            // own provider.
            assertTrue(services.requests().get(services.requests().size() - 1).startsWith(hosts[i] + "/email.php"));
        }
        tap(R.id.currentAccountLayout);
        tapRow(0);
        WebView web = (WebView) activity.findViewById(R.id.messageView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Un café"));
        // The body is wrapped in a bare html page; newlines are dropped before comparing.
        assertEquals("<html><head/><body>" + body + "</body></html>",
                providers[2].getMessageContent(app.getActiveAccount(), app.getActiveAccount().messages.get(0)).replace("\n", ""));

        activity.showAccountInfo(app.getActiveAccount());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("TemporaryEmail"));

        // The first provider, given the last provider's account, still calls its own host.
        providers[0].getMessages(app.getActiveAccount());
        assertTrue(services.requests().get(services.requests().size() - 1).startsWith(hosts[0] + "/email.php"));
    }
}
