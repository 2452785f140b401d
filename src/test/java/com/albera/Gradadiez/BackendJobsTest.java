/*
 * Drives the app against a real backend process, which TestApp starts once for the class and stops
 * after it. Every test queues requests first, so answers arrive only at answerRequests. The
 * backend keeps accounts across tests, as the duplicate sign-up shows, so each test signs up with
 * a mail of its own.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session check, login, password recovery and sign-up, from the app's start, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /**
     * One backend serves the whole class, and startBackend returns only once port 443 accepts
     * connections.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestApp.startBackend();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        TestApp.stopBackend();
    }

    @Before
    public void queueRequests() {
        // Each test starts with requests held, so nothing reaches the backend until the test calls
        // answerRequests.
        TestApp.queueRequests();
    }

    /** Signs up, then logs in from the app's start with the remembered mail. */
    private static AppLogScreen signUpAndLogIn(String mail, String password, String loginPassword) throws Exception {
        TestApp.signUp(mail, password);
        AppLogScreen login = TestApp.follow(TestApp.launch(), AppLogScreen.class);
        // Only the password is typed, because the mail field is expected to be filled from the
        // mail that sign-up stored.
        TestApp.type(login, R.id.applogscreen_userpassField, loginPassword);
        TestApp.click(login, R.id.applogscreen_logbutton);
        // This runs the queued login request, and each caller checks where that request led.
        TestApp.answerRequests();
        return login;
    }

    @Test
    public void signUpRemembersTheMailAndRefusesItASecondTime() throws Exception {
        // The same mail is used again below for the refused second sign-up.
        RegisterUserScreen register = TestApp.signUp("ana+gd@example.com", "secreto1");

        AlertDialog done = TestApp.assertDialog("Petición correcta", "Cuenta creada. Ya puedes entrar en GradaDiez");
        assertEquals("ana+gd@example.com", TestApp.preferences().getString("app_user_mail", null));
        TestApp.clickDialogButton(done, AlertDialog.BUTTON_POSITIVE);
        // The positive button of the success dialog is expected to open login with the stored mail
        // already in its field.
        AppLogScreen login = TestApp.follow(register, AppLogScreen.class);
        assertEquals("ana+gd@example.com", ((EditText) login.findViewById(R.id.applogscreen_usermailField)).getText().toString());

        // The second sign-up passes the local checks and reaches the backend, which refuses it.
        // Back from the form then returns to login.
        register = TestApp.signUp("ana+gd@example.com", "secreto1");
        TestApp.assertDialog("Fallo en registro", "Ya existe una cuenta con el email ana+gd@example.com");
        register.onBackPressed();
        TestApp.follow(register, AppLogScreen.class);
    }

    @Test
    public void loginOpensTheWebAppAndTheNextStartKeepsTheSession() throws Exception {
        // Logging in with the password used at sign-up is expected to open the web app and store a
        // session id and password.
        AppLogScreen login = signUpAndLogIn("luis@example.com", "secreto&2", "secreto&2");

        TestApp.follow(login, MainActivity.class);
        String sessionId = TestApp.preferences().getString("app_sess_id", null);
        assertNotNull(sessionId);
        assertNotNull(TestApp.preferences().getString("app_sess_pass", null));

        // A second start with that stored session runs the check and goes straight to the web app,
        // keeping the same session id.
        Activity init = TestApp.launch();
        TestApp.answerRequests();
        TestApp.follow(init, MainActivity.class);
        assertEquals(sessionId, TestApp.preferences().getString("app_sess_id", null));
    }

    @Test
    public void refusedLoginOffersRecoveryAndARefusedSessionGoesToLogin() throws Exception {
        // The account exists and the wrong password is long enough to pass the local checks, so
        // the refusal comes from the backend.
        AppLogScreen login = signUpAndLogIn("eva@example.com", "secreto3", "otraclave");

        AlertDialog refused = TestApp.assertDialog("", "El email o la contraseña no son correctos");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(TestApp.preferences().getString("app_sess_id", null));
        assertEquals("Recuperar contraseña", refused.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        TestApp.clickDialogButton(refused, AlertDialog.BUTTON_POSITIVE);
        TestApp.answerRequests();
        TestApp.assertDialog("", "Te hemos enviado un email para recuperar tu contraseña");

        // The backend does not know this stored session, so the start-up check is expected to send
        // the user to login.
        TestApp.preferences().edit().putString("app_sess_id", "caducada").putString("app_sess_pass", "caducada").commit();
        Activity init = TestApp.launch();
        TestApp.answerRequests();
        TestApp.follow(init, AppLogScreen.class);
    }

    @Test
    public void recoveryAsksForTheMailAndAnswersWithTheServersMessage() throws Exception {
        AppLogScreen login = TestApp.follow(TestApp.launch(), AppLogScreen.class);
        // With the mail field empty, the prompt appears with no answerRequests call, so the
        // refusal happens locally.
        TestApp.click(login, R.id.applogscreen_rememberButton);
        TestApp.assertDialog("", "Introduce tu email en el campo email.");

        TestApp.type(login, R.id.applogscreen_usermailField, "nadie@example.com");
        // No account uses this mail, and the dialog shows the backend's message with the mail in
        // it.
        TestApp.click(login, R.id.applogscreen_rememberButton);
        TestApp.answerRequests();
        TestApp.assertDialog("", "No existe ninguna cuenta con el email nadie@example.com");
    }
}
