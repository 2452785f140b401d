/*
 * Exercises the web app screen on a WebView shadow that records posted URLs, with and without a
 * stored session. The tests reach the WebViewClient through the static MainActivity.browser and
 * feed it links and load errors by hand. They then check which screen is started, what is posted
 * and which dialog appears. The list of posted URLs is static, so it is cleared before each test.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/** The web app screen, its links, load errors, the error screen, Back and the new-alert prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    /**
     * Every posted URL starts with this prefix. Its mode is wbusrlog with a session and wbusrulog
     * without one.
     */
    private static final String WEB_ACCESS = "https://app.stands-app.example/passwd/app_web_access.php?mode=";

    @Before
    public void clearPostedUrls() {
        // postedUrls is static in RecordingWebView and would otherwise keep URLs from earlier
        // tests.
        RecordingWebView.postedUrls.clear();
    }

    /**
     * Stores a session id and password, then builds the screen through resume, which posts the
     * login URL.
     */
    private static MainActivity openWithSession() {
        TestApp.preferences().edit().putString("app_sess_id", "s1").putString("app_sess_pass", "p1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Dialogs from the support library are read through ShadowDialog, with the title view found by
     * id. TestApp.assertDialog only covers the platform AlertDialog.
     */
    private static AlertDialog assertSupportDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** A load error as WebView reports it since Android 6, for the page itself or for one of its parts. */
    private static void reportLoadError(WebViewClient client, String url, boolean mainFrame, int code) {
        // WebResourceRequest is an interface, so a proxy answers isForMainFrame with the flag and
        // every other method with the parsed URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
        // A minimal error object that gives only a code and a description.
        client.onReceivedError(MainActivity.browser, request, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "timeout"; }
        });
    }

    @Test
    public void resumeWithSessionLogsIntoTheWebAppAndCancelsNotifications() {
        // The session is stored before the activity is built, so the very first resume already
        // posts the login.
        TestApp.preferences().edit().putString("app_sess_id", "s1").putString("app_sess_pass", "p1").commit();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification is shown beforehand and is expected to be cancelled once the screen is
        // set up.
        notifications.notify(1, new Notification());

        // The loadScreen extra is expected only in the first posted URL, as screen=alertas.
        Intent alerts = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("loadScreen", "alertas");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, alerts).setup();
        assertEquals(0, shadowOf(notifications).size());
        // Pausing and resuming posts the login again, without the screen part.
        main.pause().resume();

        // Two URLs are expected: the one from setup, carrying the screen, then the one from the
        // second resume without it.
        assertEquals(Arrays.asList(
                WEB_ACCESS + "wbusrlog&sess_id=s1&sess_pass=p1&platform=android&ver=2_4&load=redirect&screen=alertas",
                WEB_ACCESS + "wbusrlog&sess_id=s1&sess_pass=p1&platform=android&ver=2_4&load=redirect"), RecordingWebView.postedUrls);
    }

    @Test
    public void resumeWithoutSessionClosesTheWebSession() {
        // With no stored session, resume posts the logout mode with an empty id and password.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(Collections.singletonList(WEB_ACCESS + "wbusrulog&sess_id=&sess_pass=&platform=android"), RecordingWebView.postedUrls);
    }

    @Test
    public void linksStayInTheWebAppOpenOutsideOrLeaveTheSession() {
        MainActivity main = openWithSession();
        WebViewClient client = shadowOf(MainActivity.browser).getWebViewClient();

        // A link on the app's own host is left to the WebView (false) and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.browser, "https://app.stands-app.example/partidos"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A link to any other host is taken over (true) and handed to the system as ACTION_VIEW
        // with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.browser, "https://www.example.org/entradas"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://www.example.org/entradas"), outside.getData());

        // The session-control host with action go_login is expected to open the login screen.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.browser, "https://sess-control.stands-app.example/?action=go_login"));
        TestApp.follow(main, AppLogScreen.class);

        // close_session removes both stored values yet posts the logout with s1 and p1. So the
        // values are read before they are cleared.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.browser, "https://sess-control.stands-app.example/?action=close_session"));
        assertNull(TestApp.preferences().getString("app_sess_id", null));
        assertNull(TestApp.preferences().getString("app_sess_pass", null));
        assertEquals(WEB_ACCESS + "wbusrulog&sess_id=s1&sess_pass=p1&platform=android",
                RecordingWebView.postedUrls.get(RecordingWebView.postedUrls.size() - 1));
    }

    @Test
    public void connectionFailuresOpenTheErrorScreenWhichReloadsTheWebApp() {
        MainActivity main = openWithSession();
        WebViewClient client = shadowOf(MainActivity.browser).getWebViewClient();

        // A legacy error with code -2 does not open the error screen. Only the codes -8 and -6
        // below do.
        client.onReceivedError(MainActivity.browser, -2, "host lookup", "https://app.stands-app.example/");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Code -8 on a sub-resource such as an image is ignored, because only the main frame
        // counts.
        reportLoadError(client, "https://app.stands-app.example/escudo.png", false, -8);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The same code on the main frame, reported the newer way, opens the error screen.
        reportLoadError(client, "https://app.stands-app.example/", true, -8);
        TestApp.follow(main, ErrorScreen.class);
        client.onReceivedError(MainActivity.browser, -8, "timeout", "https://app.stands-app.example/");
        TestApp.follow(main, ErrorScreen.class);
        client.onReceivedError(MainActivity.browser, -6, "connect", "https://app.stands-app.example/");
        ErrorScreen error = TestApp.follow(main, ErrorScreen.class);

        // Back on the error screen is expected not to finish it, leaving the reload text as the
        // way out.
        error.onBackPressed();
        assertFalse(error.isFinishing());
        // Reload is expected to start the web app screen again.
        TestApp.click(error, R.id.reloadText);
        TestApp.follow(error, MainActivity.class);
    }

    @Test
    public void backAsksBeforeMovingTheAppToTheBack() {
        MainActivity main = openWithSession();

        // Back does not leave at once. It shows a confirmation dialog first.
        main.onBackPressed();
        assertSupportDialog("Salir de GradaDiez").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's action runs through the main looper, so the looper is idled before the
        // check.
        TestApp.idle();
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.onBackPressed();
        // Only the positive button moves the task to the back.
        assertSupportDialog("Salir de GradaDiez").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void newAlertPromptShowsTheScreenInTheWebApp() {
        openWithSession();

        // The call passes no activity, so a screen is set up first for the prompt to appear on.
        MainActivity.askForChangeToScreen("alertas");
        assertSupportDialog("Nueva alerta").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Declining leaves the last loaded URL empty, because the web app was only posted to and
        // never loaded with loadUrl.
        assertEquals("", shadowOf(MainActivity.browser).getLastLoadedUrl());

        MainActivity.askForChangeToScreen("alertas");
        assertSupportDialog("Nueva alerta").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Accepting loads a javascript: URL that calls changeToScreen with the quoted screen name.
        assertEquals("javascript:changeToScreen(\"alertas\");", shadowOf(MainActivity.browser).getLastLoadedUrl());
    }
}
