/*
 * Shows one legal text as a whole screen. The title comes from R.string.legal_terminos_title, and
 * a single TextView with no layout file holds R.string.legal_terminos_text.
 */
package com.albera.Gradadiez;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class LegalTerminos extends AppCompatActivity {

    //=========================================================================
    // ON CREATE
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legal_terminos_title);

        TextView legalText = new TextView(this);
        legalText.setText(R.string.legal_terminos_text);
        // The TextView itself is the content view, so StartTest reads it as the only child of
        // android.R.id.content.
        setContentView(legalText);
    }
}
