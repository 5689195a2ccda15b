package com.dorvorio.mailtrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorvorio.mailtrash.activity.MailTrashActivity;
import com.dorvorio.mailtrash.fragment.AccountsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheAccountsScreenWithCreate() {
        MailTrashActivity activity = Robolectric.buildActivity(MailTrashActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof MailTrashApplication);
        assertNotNull(((MailTrashApplication) activity.getApplication()).getAccounts());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof AccountsFragment);
        assertEquals("MailTrash", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCreate).getVisibility());
        assertTrue(activity.findViewById(R.id.buttonCreate).getHeight() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.currentAccountLayout).getVisibility());
        assertNotNull(activity.findViewById(R.id.adView));
    }
}
