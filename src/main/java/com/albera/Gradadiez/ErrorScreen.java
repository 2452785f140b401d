/*
 * Error screen whose only action is tapping the reload label, which starts MainActivity again; the
 * hardware back key is ignored, so that tap is the only way forward it offers.
 */
package com.albera.Gradadiez;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class ErrorScreen extends AppCompatActivity {


    /**
     * Starts a new MainActivity without finishing this screen, which stays on the back stack.
     */
    private void reloadWebViewContent() {

        Intent next = new Intent(ErrorScreen.this, MainActivity.class);
        startActivity(next);
    }

    //=========================================================================
    // ON CREATE
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.errorscreen_layout);

        //defino el comportamiento del label de recarga
        TextView label_reload = findViewById(R.id.reloadText);
        label_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadWebViewContent();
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


    //=========================================================================
    // BOTÓN FÍSICO DE RETROCEDER DESHABILITADO
    //=========================================================================
    @Override
    public void onBackPressed() {
        // Ignoring back keeps the user from returning to the screen that opened this one.
        return;
    }
}
