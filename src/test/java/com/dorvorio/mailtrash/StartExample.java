package com.dorvorio.mailtrash;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvorio.mailtrash.activity.MailTrashActivity;

import mailservice.MailServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the mail-service replacement and points the JVM's HTTP proxy at it, then starts the app
 * in its host, as a user's tap on the launcher icon does, and prints what the first screen shows.
 * Left out of the default test run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MailServices services = MailServices.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(services.port()));

        MailTrashActivity activity = Robolectric.buildActivity(MailTrashActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
