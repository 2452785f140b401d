/*
 * Launch screen that decides where the user goes next. onCreate checks Google Play Services and,
 * when they are usable, starts RegistrationIntentService; onResume then checks the stored session
 * each time the activity resumes. When both session values are present, it asks the backend to
 * confirm them through HttpGetData and a pair of local broadcast receivers. On confirmation it
 * saves the returned values and opens MainActivity; otherwise it opens AppLogScreen. The session
 * keys are shared with AppLogScreen through the same preferences file.
 */
package com.albera.Gradadiez;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.albera.Gradadiez.services.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitScreen extends AppCompatActivity {

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //=========================================================================
    // ON CREATE
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_screen);

        //compruebo la disponibilidad de Google Play Services antes de lanzar el servicio de registro
        if (checkPlayServices()) {
            // When Play Services are missing but fixable, only the registration service is
            // skipped; the session check in onResume still runs.
            try {
                // Errors starting the service are printed, and the screen carries on.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so coming back to this screen sends a new
        // check and may navigate again.
        checkUserLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //=========================================================================
    // FUNCIONES AUXILIARES
    //=========================================================================
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A user-resolvable problem shows the system dialog and
        // returns false; any other problem finishes the activity, and finishing during onCreate
        // skips onResume, so no session check happens.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    //=========================================================================
    // CHEQUEO DE LA IDENTIFICACIÓN DEL USUARIO EN LA APP
    //=========================================================================
    private void checkUserLog() {
        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
        String session_id = preferences.getString("app_sess_id", null);
        String session_pass = preferences.getString("app_sess_pass", null);
        String token = preferences.getString("app_phone_token", null);

        // Both session values are needed; if either is missing, no request is made and the login
        // screen opens at once.
        if (session_id!=null && session_pass!=null) {
            //formateo la petición para enviar por post al servicio
            String postParameters = "mode=devchecklog&sess_id=" + session_id + "&sess_pass=" + session_pass + "&phone_token=" + token + "&platform=android";
            // Receivers are registered before execute so that the broadcast from onPostExecute
            // finds them.
            LocalBroadcastManager.getInstance(this).registerReceiver(checkUserLog_ok, new IntentFilter("checkUserLog_ok"));
            LocalBroadcastManager.getInstance(this).registerReceiver(checkUserLog_ko, new IntentFilter("checkUserLog_ko"));
            String azureURL = "https://app.backend-host.example/passwd/app_native_access.php";
            new HttpGetData(this, "checkUserLog_ok", "checkUserLog_ko").execute(azureURL, postParameters);
        }
        else {
            this.showLogViewScreen();
        }
    }

    /**
     * Neither navigation helper finishes this activity, so it stays underneath, and its onResume
     * runs again if the user returns to it.
     */
    private void showLogViewScreen() {
        Intent next = new Intent(this, AppLogScreen.class);
        startActivity(next);
    }

    private void showWebViewScreen() {
        Intent next = new Intent(this, MainActivity.class);
        startActivity(next);
    }

    //=========================================================================
    // BOTÓN FÍSICO DE RETROCEDER DESHABILITADO
    //=========================================================================
    @Override
    public void onBackPressed() {
        // Back does nothing, so the back key never leaves the launch screen.
        return;
    }

    //=========================================================================
    // CALLBACKS DE RESPUESTA EN PETICIONES
    //=========================================================================
    private BroadcastReceiver checkUserLog_ok = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are removed on the first answer, whichever one arrives.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(checkUserLog_ok);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(checkUserLog_ko);
            String tmpData = intent.getStringExtra("response");

            // A body that fails to parse is caught below with no navigation, so the user stays on
            // this screen.
            try {
                // Expects a JSON array [success, message, userObject]; getString(1) throws if
                // index 1 is absent, which also skips navigation.
                JSONArray jsonData = new JSONArray(tmpData);
                boolean success = jsonData.getBoolean(0);
                String message = jsonData.getString(1);

                // A confirmed session comes back with an id and password that replace the stored
                // pair before MainActivity opens; for example
                // {"app_sess_id":"a2","app_sess_pass":"p2"} overwrites the previous values.
                if (success) {
                    JSONObject user_data = jsonData.getJSONObject(2);
                    String session_id   = user_data.getString("app_sess_id");
                    String session_pass = user_data.getString("app_sess_pass");

                    //valores guardados en las preferencias de la aplicación
                    SharedPreferences preferences = InitScreen.this.getSharedPreferences(InitScreen.this.getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("app_sess_id", session_id);
                    editor.putString("app_sess_pass", session_pass);
                    editor.apply();
                    
                    showWebViewScreen();
                }
                else {
                    // A refused session sends the user to log in; the stored values are left in
                    // place and are sent again on the next resume.
                    showLogViewScreen();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * On a network failure only a dialog appears; no new check starts until the activity resumes
     * again.
     */
    private BroadcastReceiver checkUserLog_ko = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(checkUserLog_ko);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(checkUserLog_ok);

            try {
                new AlertDialog.Builder(InitScreen.this)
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

}
