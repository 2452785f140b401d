/*
 * Collects email, postal code and password for a new account, checks them locally and posts them
 * to the server. The send button requires all three acceptance boxes checked, then validates the
 * fields in a fixed order and shows only the first failure. registerNewUser registers two local
 * broadcast receivers and gives HttpGetData their action names; whichever receiver fires first
 * unregisters both. A successful reply stores the returned email and offers a return to
 * AppLogScreen, which the back button also opens.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;

public class RegisterUserScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeruserscreen_layout);

        // Click events
        TextView legalLink = findViewById(R.id.registeruserscreen_link_legal);
        legalLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterUserScreen.this, LegalAviso.class);
                startActivity(intent);
            }
        });

        TextView legalPrivacidad = findViewById(R.id.registeruserscreen_link_privacidad);
        legalPrivacidad.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterUserScreen.this, LegalPrivacidad.class);
                startActivity(intent);
            }
        });

        TextView legalTerminos = findViewById(R.id.registeruserscreen_link_terminos);
        legalTerminos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterUserScreen.this, LegalTerminos.class);
                startActivity(intent);
            }
        });


        Button registerButton = findViewById(R.id.registeruserscreen_sendbutton);
        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clickOnRegisterButton();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Back always opens AppLogScreen instead of returning to whatever activity came before.
     */
    @Override
    public void onBackPressed() {
      goToAppLogScreen();
    }


    private BroadcastReceiver registerNewUser_ok = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are removed first so a later broadcast cannot show a second dialog.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(registerNewUser_ok);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(registerNewUser_ko);
            String httpResponseData = intent.getStringExtra("response");


            try{
                JSONArray httpDataObj = new JSONArray(httpResponseData);
                boolean resultOp = httpDataObj.getBoolean(0);
                String resultMsg = httpDataObj.getString(1);

                String alertTitle = "";
                if (resultOp) {
                    alertTitle = "Petición correcta";

                    String userMail = httpDataObj.getJSONObject(2).getString("mail");
                    if (userMail != null){
                        SharedPreferences.Editor preferencesEditor = getSharedPreferences(getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE).edit();
                        preferencesEditor.putString("app_user_mail", userMail);
                        preferencesEditor.apply();
                    }
                }
                else
                    alertTitle = "Fallo en registro";

                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserScreen.this);
                builder.setTitle(alertTitle)
                        .setMessage(resultMsg)
                        .setPositiveButton("Ir a inicio", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens AppLogScreen without finishing this activity.
                                goToAppLogScreen();
                            }
                        })
                        .show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };


    /**
     * Shows a connection-lost dialog whose button only closes it; the form stays filled, and
     * sending again re-registers both receivers.
     */
    private BroadcastReceiver registerNewUser_ko = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(registerNewUser_ko);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(registerNewUser_ok);
            try{
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserScreen.this);
                builder.setTitle("Error conexión")
                        .setMessage("Se ha perdido la conexión con el servidor. Inténtalo de nuevo")
                        .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            catch (Exception e)
            {
            }
        }
    };


    private void clickOnLegalTextLink()
    {

    }


    /**
     * The acceptance gate runs before any field is read. Checks then run in order: empty email,
     * postal code under 4 characters, password under 6, mismatch. For postal "123" and password
     * "abc" only the postal-code message appears. The email is only required to be non-empty.
     */
    private void clickOnRegisterButton()
    {
        EditText userEmailBox = findViewById(R.id.registeruserscreen_usermail);
        EditText postalCodeBox = findViewById(R.id.registeruserscreen_postalcode);
        EditText userPasswordBox = findViewById(R.id.registeruserscreen_userpass);
        EditText userConfirmPasswordBox = findViewById(R.id.registeruserscreen_confirmuserpass);
        CheckBox legalCheck = findViewById((R.id.registeruserscreen_checkbox_legal));
        CheckBox politicaLegalCheck = findViewById((R.id.registeruserscreen_checkbox_privacidad));
        CheckBox terminosUsosCheck = findViewById((R.id.registeruserscreen_checkbox_terminos));


        if (!legalCheck.isChecked() || !politicaLegalCheck.isChecked() || !terminosUsosCheck.isChecked()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserScreen.this);
                builder.setTitle("Aceptación")
                        .setMessage("Debes leer y aceptar el Aviso Legal, las Política Legal y los Términos de uso de la presente App")
                        .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            catch (Exception e)
            {}

            return;
        }


        boolean formError = false;
        String errorMsg = "";
        String userEmail = userEmailBox.getText().toString();
        String postalCode = postalCodeBox.getText().toString();
        String userPass = userPasswordBox.getText().toString();
        String userConfirmPass = userConfirmPasswordBox.getText().toString();

        if (userEmail.length() == 0) {
            formError = true;
            errorMsg = "El email no puede puede ser vacio.";
        }

        if (!formError && postalCode.length() < 4) {
            formError = true;
            errorMsg = "El código postal parece no ser correcto.";
        }

        if (!formError && userPass.length() < 6) {
            formError = true;
            errorMsg = "La contraseña debe tener al menos 6 carácteres.";
        }

        if (!formError && !userPass.equals(userConfirmPass)) {
            formError = true;
            errorMsg = "Las contraseñas no coinciden.";
        }

        if (formError) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserScreen.this);
                builder.setTitle("Datos erróneos")
                        .setMessage(errorMsg)
                        .setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            catch (Exception e)
            {}

            return;
        }


        registerNewUser(userEmail, userPass, postalCode);
    }


    /**
     * Receivers are registered before the request starts so a fast reply is not missed. Each value
     * is encoded, so a password "a&b=c" travels as "a%26b%3Dc" and cannot split the form fields.
     */
    private void registerNewUser(String userEmail, String userPass, String postalCode)
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(registerNewUser_ok, new IntentFilter("registerNewUser_ok"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registerNewUser_ko, new IntentFilter("registerNewUser_ko"));

        String serviceURL = "https://app.stands-app.example/passwd/app_passwd_access.php";
        String executeData = "mode=crtnewusracct&";

        executeData += "usermail=" + Uri.encode(userEmail) + "&";
        executeData += "userpass=" + Uri.encode(userPass) + "&";
        executeData += "postalcode=" + Uri.encode(postalCode);


        HttpGetData httpGetObj = new HttpGetData(this, "registerNewUser_ok", "registerNewUser_ko");
        httpGetObj.execute(serviceURL, executeData);
    }


    /**
     * Starts a new AppLogScreen each time; this screen stays in the back stack.
     */
    private void goToAppLogScreen()
    {
        Intent intent = new Intent(RegisterUserScreen.this, AppLogScreen.class);
        startActivity(intent);
    }

}
