/*
 * Static helpers that drive the app like a user. They launch the manifest's launcher activity,
 * follow each started activity by building it from the same intent, type, click and check dialogs,
 * idling the main looper after each click. HTTP work runs on a paused executor, so each test
 * decides when its requests run. A separate Java process serves as backend on local port 443.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Test helpers: the app started as a launcher starts it, the screens it opens, and the backend stand-in. */
final class TestApp {

    /**
     * Shared by every test in the JVM. queueRequests points AsyncTask's executor at it, and runAll
     * empties it.
     */
    private static final PausedExecutorService requests = new PausedExecutorService();
    /**
     * startBackend sets this and stopBackend needs it, so the two must be called in that order.
     */
    private static Process backend;

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.albera.Gradadiez");
        // The launcher class is read from the manifest, so tests follow whatever activity it
        // declares.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Creates the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the last started activity is of another class. getNextStartedActivity also
        // removes it, so each started activity can be followed only once.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so anything done on resume has already run.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Fills the sign-up form from the app's start, with the legal boxes ticked, and sends it. */
    static RegisterUserScreen signUp(String mail, String password) throws Exception {
        AppLogScreen login = follow(launch(), AppLogScreen.class);
        click(login, R.id.applogscreen_registerButton);
        RegisterUserScreen register = follow(login, RegisterUserScreen.class);
        type(register, R.id.registeruserscreen_usermail, mail);
        type(register, R.id.registeruserscreen_postalcode, "28001");
        type(register, R.id.registeruserscreen_userpass, password);
        type(register, R.id.registeruserscreen_confirmuserpass, password);
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_legal)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_privacidad)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_terminos)).setChecked(true);
        click(register, R.id.registeruserscreen_sendbutton);
        // The sign-up request is answered here, so the returned form already shows its result
        // dialog.
        answerRequests();
        return register;
    }

    static SharedPreferences preferences() {
        Context app = RuntimeEnvironment.getApplication();
        // Same file name and mode as RegistrationIntentService uses, so tests read and write what
        // the app stores.
        return app.getSharedPreferences(app.getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
    }

    static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId)).setText(text);
    }

    static void click(Activity screen, int viewId) {
        // performClick runs the listener at once, but posted work and dialogs appear only after
        // the looper is idled.
        screen.findViewById(viewId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, checked for its title and message. */
    static AlertDialog assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // String.valueOf turns a missing title or message into the text null, not an empty string.
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    static void clickDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** HttpGetData's requests wait in a queue until answerRequests(). */
    static void queueRequests() {
        ShadowPausedAsyncTask.overrideExecutor(requests);
    }

    /** Sends the queued requests and delivers their answers on the main looper. */
    static void answerRequests() {
        // runAll runs the queued background work in order on the test thread. Idling then delivers
        // the results on the main looper.
        requests.runAll();
        idle();
    }

    /** Runs stubs/backend/GradadiezBackend.java as its own process, on 127.0.0.1:443. */
    static void startBackend() throws Exception {
        // The backend is a single-file source program run by the same Java as the tests, given a
        // keystore path from a system property and one more fixed argument. Its output goes to
        // target/backend.log.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/GradadiezBackend.java",
                System.getProperty("backend.keystore"), "gradadiez")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        // Polls every 100 ms until a connection to port 443 succeeds. It gives up after 302
        // attempts, about 30 seconds, or as soon as the process has exited, and rethrows the last
        // failure.
        for (int tries = 0; ; tries++) {
            try (Socket listening = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (tries > 300 || !backend.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    static void stopBackend() throws InterruptedException {
        backend.destroy();
        // waitFor keeps the next startBackend from starting until this process has exited.
        backend.waitFor();
    }
}
