/*
 * Delivers broadcasts to the app's manifest receivers and checks the notification each one posts,
 * plus the refresh broadcasts they send. `deliver` sends the intent and idles the main looper so
 * the receiver runs. It returns notification id 0, or null when none was posted. `shown` reduces a
 * notification to its text, the class its tap opens and that intent's action, so one string
 * comparison checks all three.
 */
package com.garrebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.garrebex.Host;
import com.garrebex.ui.MainListActivity;
import com.garrebex.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Application the broadcasts go through and whose shadow records every broadcast sent,
     * including those from the receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Sends the broadcast as the system would, to the receivers the manifest registers. */
    private Notification deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so nothing is delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 0 is the one both receivers are expected to use; null means nothing was
        // posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private long refreshes() {
        // Counts every recorded broadcast with the refresh action since the test began, so each
        // assertion on it is cumulative.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.garrebex.refresh".equals(i.getAction())).count();
    }

    /** The notification's text and what its tap opens: the activity's class and the intent's action. */
    private static String shown(Notification notification) {
        // The intent wrapped by the notification's `PendingIntent`, that is, what a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                + tap.getComponent().getClassName() + " " + tap.getAction();
    }

    @Test
    public void alarmPostsANotificationThatOpensTheListAndBroadcastsRefresh() {
        // An explicit intent to the alarm receiver, whose "text" extra becomes the notification
        // text.
        Notification notification = deliver(new Intent(app, GarrebexBroadcastReceiver.class).putExtra("text", "Call mom"));
        assertEquals("Call mom -> " + MainListActivity.class.getName() + " com.garrebex.refresh", shown(notification));
        assertEquals(1, refreshes());
    }

    @Test
    public void pushNoticeIsFormattedWithItsArgumentsUnlessNotificationsAreOff() throws Exception {
        // A push message named by a "loc-key" whose "loc-args" fill the placeholders of the text
        // it stands for.
        JSONObject message = new JSONObject().put("loc-key", "NOTIFICATION_ASSIGN").put("loc-args", new JSONArray().put("bob").put("buy milk"));
        // The action and the app's category are what route this intent to the push receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.garrebex")
                .putExtra("message", message.toString());

        // With notifications off, the push posts nothing and sends no refresh.
        AppSettings.setNotificationEnabled(false);
        assertNull(deliver(push));
        assertEquals(0, refreshes());

        AppSettings.setNotificationEnabled(true);
        // "bob" and "buy milk" fill the assign text in order. The tap opens the list with the sync
        // action rather than refresh, yet one refresh broadcast is still sent.
        assertEquals("bob assigned you: buy milk -> " + MainListActivity.class.getName() + " com.garrebex.sync", shown(deliver(push)));
        assertEquals(1, refreshes());
    }
}
