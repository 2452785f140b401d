/*
 * Runs four jobs in turn with no server to answer them: the start-up session check, login,
 * password recovery and sign-up. Each request waits in the queue until answerRequests runs it.
 * After each job the test expects the same connection dialog, and where it checks, no next screen
 * is started.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no backend listening, every request ends in HttpGetData's failure broadcast and the "Error conexión" dialog. */
@RunWith(RobolectricTestRunner.class)
public class BackendDownTest {

    private static final String LOST = "Se ha perdido la conexión con el servidor. Inténtalo de nuevo";

    @Test
    public void everyRequestReportsTheLostConnection() throws Exception {
        // Requests are queued before the first launch so that the session check sent on start
        // waits for answerRequests.
        TestApp.queueRequests();
        TestApp.preferences().edit().putString("app_sess_id", "s").putString("app_sess_pass", "p").commit();
        Activity init = TestApp.launch();
        TestApp.answerRequests();
        TestApp.assertDialog("Error conexión", LOST).dismiss();
        assertNull(shadowOf(init).getNextStartedActivity());

        // With no stored session, the launch leads to the login screen instead of running a
        // session check.
        TestApp.preferences().edit().clear().commit();
        AppLogScreen login = TestApp.follow(TestApp.launch(), AppLogScreen.class);
        TestApp.type(login, R.id.applogscreen_usermailField, "ana@example.com");
        TestApp.type(login, R.id.applogscreen_userpassField, "secreto1");
        TestApp.click(login, R.id.applogscreen_logbutton);
        TestApp.answerRequests();
        TestApp.assertDialog("Error conexión", LOST).dismiss();
        assertNull(shadowOf(login).getNextStartedActivity());

        TestApp.click(login, R.id.applogscreen_rememberButton);
        TestApp.answerRequests();
        TestApp.assertDialog("Error conexión", LOST).dismiss();

        TestApp.signUp("ana@example.com", "secreto1");
        TestApp.assertDialog("Error conexión", LOST);
    }
}
