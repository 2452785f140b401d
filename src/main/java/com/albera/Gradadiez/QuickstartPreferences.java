/*
 * Holds two public string constants and an empty constructor, with no other state or behaviour.
 */
package com.albera.Gradadiez;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public QuickstartPreferences() {
    }


}
