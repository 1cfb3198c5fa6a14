/*
 * Tests the launch screen's two paths. A signed-out user gets buttons that open sign-in and
 * create-account. A user with an id and a name goes straight to the list as a new task, and the
 * buttons are never shown.
 */
package com.garrebex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void signedOutUserSeesButtonsThatOpenSignInAndCreateAccount() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        activity.findViewById(R.id.btn_show_sign_in).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The binder's listener debounces: the next click is taken after the main looper has run.
        Host.waitFor(() -> true);
        // Taken because the main looper has run since the first click.
        activity.findViewById(R.id.btn_show_create_account).performClick();
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesStraightToTheList() {
        // Both an id and a name are set, as a completed sign-in leaves them.
        AppSettings.setUserId(7);
        AppSettings.setUserName("ann");

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags, so the list replaces the launch screen in a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // The sign-in button is not found, so the signed-out layout was never set.
        assertNull(activity.findViewById(R.id.btn_show_sign_in));
    }
}
