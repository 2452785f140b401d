/*
 * Covers push in two parts. First, the start screen starts the registration service, whose run
 * stores a token and a sent flag and sends a local completion broadcast. Second, GCM messages go
 * out as platform broadcasts to the manifest's receiver, and each is expected to show one
 * notification. The clock is moved by hand so that the quiet-time rule for sound and vibration can
 * be traced.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.albera.Gradadiez.services.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Push registration from the app's start, and GCM messages reaching the receiver that the manifest registers.
 * The app's classes are instrumented so that their System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.albera.Gradadiez")
public class PushTest {

    /**
     * The two defaults a push gets only after a quiet spell, while lights are checked on their
     * own.
     */
    private static final int SOUND_AND_VIBRATION = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

    /**
     * Forgets the last push and moves the clock six seconds, more than the five-second gap, so the
     * first push in each test is a loud one.
     */
    @Before
    public void sixQuietSecondsSinceTheLastPush() {
        PushReceiver.resetPushNots();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    }

    /** Delivers a GCM message as GCM does, and returns the notification shown for it. */
    private static Notification push(Intent message) {
        Context app = RuntimeEnvironment.getApplication();
        // GCM uses this action for incoming messages, so the receiver that the manifest registers
        // picks it up.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // The receiver runs on the main looper, so the notification exists only after idling.
        TestApp.idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each call expects exactly one notification, so later pushes in a test replace the
        // earlier one rather than adding to it.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void startRegistersForPushAndKeepsTheTokenThatLoginSends() throws Exception {
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

        // The launch is expected to start the registration service, but Robolectric only records
        // started services. So the test builds the service and runs it with the same intent.
        Intent registration = shadowOf(TestApp.launch()).getNextStartedService();
        // handleIntent runs onHandleIntent on the test thread, which writes the token and the flag
        // to preferences.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The completion broadcast is local and is delivered through the main looper.
        TestApp.idle();

        assertNotNull(TestApp.preferences().getString("app_phone_token", null));
        assertTrue(TestApp.preferences().getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals(1, completed.size());
    }

    @Test
    public void messageShowsANotificationThatOpensTheWebApp() {
        Notification notification = push(new Intent().putExtra("message", "Nuevo partido en tu grada"));

        assertEquals("GradaDiez", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuevo partido en tu grada", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the content intent targets the web app screen, and auto-cancel
        // removes the notification once it is tapped.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void sendErrorAndDeletedMessagesShowTheirOwnText() {
        String sendError = push(new Intent().putExtra("message_type", "send_error")).extras.getString(Notification.EXTRA_TEXT);
        String deleted = push(new Intent().putExtra("message_type", "deleted_messages")).extras.getString(Notification.EXTRA_TEXT);

        // Each text ends with the message extras as a Bundle prints them, so only the start is
        // checked.
        assertTrue(sendError, sendError.startsWith("Send error: Bundle["));
        assertTrue(deleted, deleted.startsWith("Deleted messages on server: Bundle["));
    }

    @Test
    public void soundAndVibrationOnlyAfterFiveQuietSeconds() {
        Intent message = new Intent().putExtra("message", "Gol");

        // Timeline: the push at t=0 is loud. The pushes at t=3 and t=6 each come within five
        // seconds of the previous push, so they get lights only. The push at t=12 comes six
        // seconds after the last one, so it is loud again. t=6 is six seconds after the loud push
        // yet still quiet, so the gap is measured from the last push, not the last loud one.
        assertEquals(SOUND_AND_VIBRATION, push(message).defaults & SOUND_AND_VIBRATION);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertEquals(Notification.DEFAULT_LIGHTS, push(message).defaults);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertEquals(Notification.DEFAULT_LIGHTS, push(message).defaults);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertEquals(SOUND_AND_VIBRATION, push(message).defaults & SOUND_AND_VIBRATION);

        // resetPushNots forgets the last push, so the next push is loud with no time passing.
        PushReceiver.resetPushNots();
        assertEquals(SOUND_AND_VIBRATION, push(message).defaults & SOUND_AND_VIBRATION);
    }
}
