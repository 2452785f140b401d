/*
 * Launches the app with no stored session and follows each screen it starts. The launcher screen
 * starts the registration service and opens login. Every legal link on login and on sign-up opens
 * its legal screen, which Back closes.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albera.Gradadiez.services.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutSessionRegistersForPushAndOpensLoginWithItsLegalLinks() throws Exception {
        Activity init = TestApp.launch();

        // The manifest's launcher activity is expected to be InitScreen.
        assertEquals(InitScreen.class, init.getClass());
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(init).getNextStartedService().getComponent().getClassName());
        AppLogScreen login = TestApp.follow(init, AppLogScreen.class);

        // Back on the start screen is expected neither to finish it nor to start anything.
        init.onBackPressed();
        assertNull(shadowOf(init).getNextStartedActivity());
        assertFalse(init.isFinishing());

        assertLegalLink(login, R.id.applogscreen_avisoLegal, LegalAviso.class, "Aviso legal de GradaDiez.");
        assertLegalLink(login, R.id.applogscreen_privacidad, LegalPrivacidad.class, "Política de privacidad de GradaDiez.");
        assertLegalLink(login, R.id.applogscreen_terminos, LegalTerminos.class, "Términos de uso de GradaDiez.");

        // The register button is expected to open the sign-up form, whose three links are checked
        // the same way.
        TestApp.click(login, R.id.applogscreen_registerButton);
        RegisterUserScreen register = TestApp.follow(login, RegisterUserScreen.class);
        assertLegalLink(register, R.id.registeruserscreen_link_legal, LegalAviso.class, "Aviso legal de GradaDiez.");
        assertLegalLink(register, R.id.registeruserscreen_link_privacidad, LegalPrivacidad.class, "Política de privacidad de GradaDiez.");
        assertLegalLink(register, R.id.registeruserscreen_link_terminos, LegalTerminos.class, "Términos de uso de GradaDiez.");
    }

    /**
     * Clicks a link and builds the screen it started. Reads the text from the first child of the
     * content view, then presses Back, which must finish that screen.
     */
    private static void assertLegalLink(Activity from, int linkId, Class<? extends Activity> screen, String text) {
        TestApp.click(from, linkId);
        Activity legal = TestApp.follow(from, screen);
        // The legal screens set a bare TextView as their content, so it is the first child of
        // android.R.id.content.
        TextView shown = (TextView) ((ViewGroup) legal.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(text, shown.getText().toString());

        legal.onBackPressed();
        assertTrue(legal.isFinishing());
    }
}
