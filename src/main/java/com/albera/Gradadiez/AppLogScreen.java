/*
 * Login screen: it checks the typed email and password locally, posts them to the backend through
 * HttpGetData, and opens MainActivity once the server returns session credentials. Each request is
 * paired with two local broadcast receivers. They are registered just before the request starts,
 * and whichever fires first unregisters both, so every new request needs a fresh registration. The
 * session id, session password and last email used are shared with the rest of the app through one
 * SharedPreferences file, named by the app_preferences_key string resource. Password recovery uses
 * the same request-and-receiver pattern and only shows the server's message.
 */
package com.albera.Gradadiez;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLogScreen extends AppCompatActivity {

    Button logButton;
    Button registerButton;
    Button rememberButton;
    TextView legal_aviso;
    TextView legal_privacidad;
    TextView legal_terminos;


    //=========================================================================
    // ON CREATE
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applogscreen_layout);

        //defino el comportamiento del label AVISO LEGAL
        legal_aviso = findViewById(R.id.applogscreen_avisoLegal);
        // Each of the three legal labels only starts its own activity; this screen is not finished
        // and stays on the back stack underneath.
        legal_aviso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //muestro la pantalla del aviso legal
                Intent i = new Intent(AppLogScreen.this, LegalAviso.class);
                startActivity(i);
            }
        });

        //defino el comportamiento del label CONDICIONES DE USO
        legal_terminos = findViewById(R.id.applogscreen_terminos);
        legal_terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //muestro la pantalla con las condiciones de uso
                Intent i = new Intent(AppLogScreen.this, LegalTerminos.class);
                startActivity(i);
            }
        });

        //defino el comportamiento del label LEY DE PRIVACIDAD
        legal_privacidad = findViewById(R.id.applogscreen_privacidad);
        legal_privacidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //muestro la pantalla con la política de privacidad
                Intent i = new Intent(AppLogScreen.this, LegalPrivacidad.class);
                startActivity(i);
            }
        });
        //defino el comportamiento del botón de log
        logButton = findViewById(R.id.applogscreen_logbutton);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnLogButton();
            }
        });

        //defino el comportamiento del botón de registro
        registerButton = findViewById(R.id.applogscreen_registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnGoToRegisterScreen();
            }
        });

        //defino el comportamiento del botón de recuperación de contraseña
        rememberButton = findViewById(R.id.applogscreen_rememberButton);
        rememberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so recovery targets whatever email is typed now,
                // not the one saved in preferences.
                EditText editMail = findViewById(R.id.applogscreen_usermailField);
                String mail = editMail.getText().toString();
                Log.d("logscreen", mail);

                // Only an empty field is rejected here; unlike login, no minimum length applies,
                // so a one-character entry still sends a recovery request.
                if (mail.isEmpty()) {
                    new AlertDialog.Builder(AppLogScreen.this)
                            .setMessage("Introduce tu email en el campo email.")
                            .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    /* return */
                                }
                            }).show();

                }
                else {
                    recoveryUserPass(mail);
                }
            }
        });

        // Prefills the email field with the address saved by the last login attempt; when none was
        // saved, getString returns the null default and the field keeps its layout value.
        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
        String app_mail = preferences.getString("app_user_mail", null);

        if (app_mail != null) {
            EditText editMail = findViewById(R.id.applogscreen_usermailField);
            editMail.setText(app_mail);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //=========================================================================
    // FUNCIONES AUXILIARES
    //=========================================================================
    private void clickOnLogButton() {
        // Checks both fields and shows at most one error dialog; otherwise it saves the email and
        // starts the login request.
        EditText editMail = findViewById(R.id.applogscreen_usermailField);
        EditText editPass = findViewById(R.id.applogscreen_userpassField);

        String mail = editMail.getText().toString();
        String pass = editPass.getText().toString();

        // isError makes the checks sequential: the password is checked only when the email passed,
        // so the user sees one message at a time.
        boolean isError = false;
        String error_msg = "";

        //valido el campo mail
        if (mail.isEmpty() || mail.length()<6) {
            error_msg = "Este no parece ser un email válido";
            isError = true;
        }

        //valido el campo password
        if (!isError) {
            // Same 6-character minimum for the password: "12345" fails and "123456" passes.
            if (pass.isEmpty() || pass.length()<6) {
                error_msg = "Esta no parece ser una contraseña válida";
                isError = true;
            }
        }

        //si se detectan errores se informa al usuario y se para la ejecución
        if (isError) {
            // Any exception while building or showing the dialog is dropped, and the method simply
            // returns.
            try {
                new AlertDialog.Builder(AppLogScreen.this)
                        .setTitle("Datos erróneos")
                        .setMessage(error_msg)
                        .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /* return */
                            }
                        }).show();

            } catch (Exception e) {
            }
        }
        else {
            // The email is stored before the server answers, so it is kept even when login fails,
            // and onCreate prefills it next time.
            String app_mail = editMail.getText().toString();

            SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("app_user_mail", app_mail);
            editor.apply();

            loginUserInApp(mail, pass);
        }
    }



    /**
     * Opens the registration screen without finishing this one.
     */
    private void clickOnGoToRegisterScreen() {
        Intent next = new Intent(AppLogScreen.this, RegisterUserScreen.class);
        startActivity(next);
    }


    /**
     * Builds the form-encoded POST body and starts the request; the answer arrives later as a
     * local broadcast with action loginUserInApp_ok or loginUserInApp_ko.
     */
    private void loginUserInApp(String mail, String password) {
        //formateo la petición para enviar por post al servicio
        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
        // When no phone token is stored, the string concatenation below writes the four characters
        // null into phone_token.
        String token = preferences.getString("app_phone_token", null);

        // Receivers must be registered before execute, because HttpGetData broadcasts from
        // onPostExecute and a broadcast that finds no registered receiver is lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginUserInApp_ok, new IntentFilter("loginUserInApp_ok"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loginUserInApp_ko, new IntentFilter("loginUserInApp_ko"));
        // Mail and password go through Uri.encode so characters such as & or = cannot split the
        // form fields; a password a&b is sent as a%26b.
        String postParameters = "mode=devuserlog&usermail=" + Uri.encode(mail) + "&userpass=" + Uri.encode(password) + "&phone_token=" + token + "&platform=android";
        String azureURL = "https://app.backend-host.example/passwd/app_native_access.php";
        // The two action strings must match the IntentFilter actions registered above.
        new HttpGetData(this, "loginUserInApp_ok", "loginUserInApp_ko").execute(azureURL, postParameters);
    }

    /**
     * Handles an HTTP 200 reply whose body is expected to be a JSON array [success, message,
     * userObject]; the third element is read only on success.
     */
    private BroadcastReceiver loginUserInApp_ok = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are removed on the first answer, so neither stays registered against
            // this activity.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(loginUserInApp_ok);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(loginUserInApp_ko);
            String tmpData = intent.getStringExtra("response");

            // A body that is not such an array, or a missing key, throws inside this block and is
            // caught at the end without any dialog.
            try {
                JSONArray jsonData = new JSONArray(tmpData);
                boolean success = jsonData.getBoolean(0);
                String message = jsonData.getString(1);

                // Example: [true,"",{"app_sess_id":"x","app_sess_pass":"y"}] stores x and y and
                // then opens MainActivity.
                if (success) {
                    JSONObject user_data = jsonData.getJSONObject(2);
                    String session_id   = user_data.getString("app_sess_id");
                    String session_pass = user_data.getString("app_sess_pass");

                    //valores guardados en las preferencias de la aplicación
                    SharedPreferences preferences = AppLogScreen.this.getSharedPreferences(AppLogScreen.this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
                    // These are the keys InitScreen reads on its next resume, so a stored pair
                    // lets it skip this screen.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("app_sess_id", session_id);
                    editor.putString("app_sess_pass", session_pass);
                    editor.apply();

                    // This screen is not finished, so it remains under MainActivity on the back
                    // stack.
                    showWebViewScreen();
                }
                else {
                    // When the server refuses, the message from index 1 is shown with an extra
                    // button that offers recovery.
                    try {
                        new AlertDialog.Builder(AppLogScreen.this)
                                .setTitle("")
                                .setMessage(message)
                                .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setPositiveButton("Recuperar contraseña", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The field is read again when the button is tapped, so
                                        // recovery uses the email as it is at that moment.
                                        EditText editMail = findViewById(R.id.applogscreen_usermailField);
                                        String mail = editMail.getText().toString();

                                        recoveryUserPass(mail);
                                    }
                                }).show();

                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Fires for a non-200 status or a failed connection; the response extra is ignored, a generic
     * connection dialog is shown, and the fields stay as typed.
     */
    private BroadcastReceiver loginUserInApp_ko = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters in the opposite order from the ok receiver; either order removes both.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(loginUserInApp_ko);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(loginUserInApp_ok);

            try {
                new AlertDialog.Builder(AppLogScreen.this)
                        .setTitle("Error conexión")
                        .setMessage("Se ha perdido la conexión con el servidor. Inténtalo de nuevo")
                        .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /* return */
                            }
                        }).show();

            } catch (Exception e) {
            }
        }
    };


    /**
     * Starts a recovery request for the given email against a separate endpoint, with the same
     * register-before-execute and unregister-both-on-first-answer rules as login.
     */
    private void recoveryUserPass(String mail) {
        //formateo la petición para enviar por post al servicio
        LocalBroadcastManager.getInstance(this).registerReceiver(recoveryUserPass_ok, new IntentFilter("recoveryUserPass_ok"));
        LocalBroadcastManager.getInstance(this).registerReceiver(recoveryUserPass_ko, new IntentFilter("recoveryUserPass_ko"));
        // Only the encoded email is sent, with mode rcvusracct.
        String postParameters = "mode=rcvusracct&usermail=" + Uri.encode(mail);
        String azureURL = "https://app.backend-host.example/passwd/app_passwd_access.php";
        new HttpGetData(this, "recoveryUserPass_ok", "recoveryUserPass_ko").execute(azureURL, postParameters);
    }

    /**
     * Shows the message from index 1 whichever way the request went; nothing else on the screen
     * changes.
     */
    private BroadcastReceiver recoveryUserPass_ok = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(recoveryUserPass_ok);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(recoveryUserPass_ko);
            String tmpData = intent.getStringExtra("response");

            try {
                JSONArray jsonData = new JSONArray(tmpData);
                boolean success = jsonData.getBoolean(0);
                String message = jsonData.getString(1);

                try {
                    new AlertDialog.Builder(AppLogScreen.this)
                            .setTitle("")
                            .setMessage(message)
                            .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    /* return */
                                }
                            }).show();

                } catch (Exception e) {
                }

            } catch (Exception e) {
                // Parse failures are only printed to the log, so a malformed body produces no
                // dialog.
                e.printStackTrace();
            }
        }
    };

    /**
     * Same connection-error dialog as the login failure path.
     */
    private BroadcastReceiver recoveryUserPass_ko = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(recoveryUserPass_ko);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(recoveryUserPass_ok);

            try {
                new AlertDialog.Builder(AppLogScreen.this)
                        .setTitle("Error conexión")
                        .setMessage("Se ha perdido la conexión con el servidor. Inténtalo de nuevo")
                        .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                /* return */
                            }
                        }).show();

            } catch (Exception e) {
            }
        }
    };

    /**
     * Opens MainActivity; it is called only after new session values have been saved.
     */
    private void showWebViewScreen() {
        Intent next = new Intent(AppLogScreen.this, MainActivity.class);
        startActivity(next);
    }

    //=========================================================================
    // BOTÓN FÍSICO DE RETROCEDER DESHABILITADO
    //=========================================================================
    @Override
    public void onBackPressed() {
        // Back does nothing here, so the hardware back key cannot leave this screen.
        return;
    }

}
