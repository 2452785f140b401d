/*
 * Checks the local validation of the login and sign-up forms. The activities are built directly,
 * with no launcher and no backend. Each wrong field is expected to give a refusal dialog, and no
 * mail is stored afterwards.
 */
package com.albera.Gradadiez;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login and sign-up forms refuse wrong fields before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class FieldChecksTest {

    @Test
    public void loginRefusesShortMailOrPassword() {
        // The screen is built directly, so the test does not depend on the start screen's routing.
        AppLogScreen login = Robolectric.buildActivity(AppLogScreen.class).setup().get();

        // A five-character mail with an at sign and a dot is still refused. The test does not pin
        // down the exact rule.
        TestApp.type(login, R.id.applogscreen_usermailField, "a@b.c");
        TestApp.type(login, R.id.applogscreen_userpassField, "secreto1");
        TestApp.click(login, R.id.applogscreen_logbutton);
        TestApp.assertDialog("Datos erróneos", "Este no parece ser un email válido");

        TestApp.type(login, R.id.applogscreen_usermailField, "ana@example.com");
        // Five characters is one short, since the sign-up message names six as the minimum.
        TestApp.type(login, R.id.applogscreen_userpassField, "12345");
        TestApp.click(login, R.id.applogscreen_logbutton);
        TestApp.assertDialog("Datos erróneos", "Esta no parece ser una contraseña válida");

        assertNull(TestApp.preferences().getString("app_user_mail", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpNeedsTheLegalBoxesAndEachFieldRight() {
        RegisterUserScreen register = Robolectric.buildActivity(RegisterUserScreen.class).setup().get();
        TestApp.type(register, R.id.registeruserscreen_usermail, "ana@example.com");
        TestApp.type(register, R.id.registeruserscreen_postalcode, "28001");
        TestApp.type(register, R.id.registeruserscreen_userpass, "secreto1");
        TestApp.type(register, R.id.registeruserscreen_confirmuserpass, "secreto1");
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_legal)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_privacidad)).setChecked(true);
        // With only two of the three boxes ticked, the form is refused for acceptance before any
        // field is checked.
        TestApp.click(register, R.id.registeruserscreen_sendbutton);
        TestApp.assertDialog("Aceptación", "Debes leer y aceptar el Aviso Legal, las Política Legal y los Términos de uso de la presente App");
        ((CheckBox) register.findViewById(R.id.registeruserscreen_checkbox_terminos)).setChecked(true);

        // Each call leaves its wrong value in place, so the expected messages reveal the order of
        // the checks. After the confirmation becomes secreto2, the short password still gets its
        // own message. The short postal code then wins over both, and the empty mail wins over all
        // three. So the form checks mail, then postal code, then password length, then the match.
        assertRefused(register, R.id.registeruserscreen_confirmuserpass, "secreto2", "Las contraseñas no coinciden.");
        assertRefused(register, R.id.registeruserscreen_userpass, "12345", "La contraseña debe tener al menos 6 carácteres.");
        assertRefused(register, R.id.registeruserscreen_postalcode, "280", "El código postal parece no ser correcto.");
        assertRefused(register, R.id.registeruserscreen_usermail, "", "El email no puede puede ser vacio.");
        assertNull(TestApp.preferences().getString("app_user_mail", null));
    }

    /**
     * Types one value, sends the form and expects the refusal dialog with the given message.
     */
    private static void assertRefused(RegisterUserScreen register, int fieldId, String text, String message) {
        TestApp.type(register, fieldId, text);
        TestApp.click(register, R.id.registeruserscreen_sendbutton);
        TestApp.assertDialog("Datos erróneos", message);
    }
}
