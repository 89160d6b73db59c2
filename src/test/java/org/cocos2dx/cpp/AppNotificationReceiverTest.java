/*
 * Robolectric tests that drive AppNotificationReceiver through real broadcasts, then inspect the
 * shadow notification manager, the default shared preferences and started activities. Each test
 * first calls inBackground to make the game process look backgrounded, then calls send once per
 * id. Ids REQUEST_NOT_ALLOW_ID and REQUEST_ALLOW_ID toggle the stored "notificationFlag" without
 * posting anything. Other ids post a notification under that id.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvivia.unity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every posted notification keyed by id; size counts them and getNotification returns
     * null for ids never posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Idling the main looper delivers the queued broadcast, so the receiver has run before any
     * assertion reads its effects.
     */
    private void send(int id) {
        app.sendBroadcast(new Intent(app, AppNotificationReceiver.class).putExtra("id", id).putExtra("message", "Come back"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the shadow process list with one entry for this package at background importance.
     */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
    }

    /**
     * Fails with a NullPointerException if nothing was posted under id, so call it only for posted
     * ids.
     */
    private boolean insistent(int id) {
        return (notifications.getNotification(id).flags & Notification.FLAG_INSISTENT) != 0;
    }

    /**
     * The getBoolean defaults are the opposite of the expected values, so a missing key fails the
     * assertion.
     */
    @Test
    public void switchesNotificationsOffAndOn() {
        inBackground();
        send(AppNotificationReceiver.REQUEST_NOT_ALLOW_ID);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notificationFlag", true));
        send(AppNotificationReceiver.REQUEST_ALLOW_ID);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notificationFlag", false));
        assertEquals(0, notifications.size());
    }

    @Test
    public void postsNotificationWhileInBackground() {
        inBackground();
        send(5);
        Notification n = notifications.getNotification(5);
        assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.sicon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    /**
     * The default of 0 differs from 7, so a missing "local_id" extra fails the test.
     */
    @Test
    public void notificationOpensGame() throws Exception {
        inBackground();
        send(7);
        notifications.getNotification(7).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("local_id", 0));
    }

    /**
     * With the flag off, id 5 is suppressed while 99 and 100 are still posted, and only 100
     * carries FLAG_INSISTENT.
     */
    @Test
    public void switchedOffStillPostsIds99And100AndOnlyIdsFrom100AreInsistent() {
        inBackground();
        send(AppNotificationReceiver.REQUEST_NOT_ALLOW_ID);
        AppNotificationReceiver.sendNotificationFlag = true; // the choice must be read back from the preferences
        send(5);
        assertNull(notifications.getNotification(5));
        send(99);
        send(100);
        assertFalse(insistent(99));
        assertTrue(insistent(100));
    }

    /**
     * Without inBackground the game is treated as in front, and nothing may be posted.
     */
    @Test
    public void postsNothingWhileGameIsInFront() {
        send(5);
        assertEquals(0, notifications.size());
    }
}
