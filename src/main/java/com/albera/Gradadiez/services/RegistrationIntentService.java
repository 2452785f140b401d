package com.albera.Gradadiez.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.albera.Gradadiez.QuickstartPreferences;
import com.albera.Gradadiez.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    //=========================================================================
    // OBTENGO EL TOKEN GCM Y LO GUARDO PARA ENVIARLO EN EL LOGIN
    //=========================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // Opened before the try so that the catch can also record the failed registration in the
        // same preferences.
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.app_preferences_key), Context.MODE_PRIVATE);

        try {
            // register() blocks on the network, which is allowed here because an IntentService
            // runs this method off the main thread.
            String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_defaultSenderId));
            Log.d(TAG, "GCM token: " + token);

            //el token se envía al servidor como phone_token en el login y en el chequeo de sesión
            preferences.edit()
                    .putString("app_phone_token", token)
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true)
                    .apply();
        } catch (Exception e) {
            // Any failure leaves any earlier token in place and only marks it as not sent.
            Log.d(TAG, "Failed to complete token refresh", e);
            preferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        //aviso de que el registro ha terminado
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
