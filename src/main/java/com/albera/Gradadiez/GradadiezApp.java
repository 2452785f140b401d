/*
 * Application class whose startup adds nothing to the framework default.
 */
package com.albera.Gradadiez;

import android.app.Application;

public class GradadiezApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
