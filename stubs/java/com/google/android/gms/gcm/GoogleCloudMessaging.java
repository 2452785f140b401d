// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm is not served here):
// it issues one registration token per install, and reads the type of a received GCM message from its intent,
// as GCM delivers them (action com.google.android.c2dm.intent.RECEIVE, extra "message_type", none for a plain message).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Ignores sender IDs and never fails; real GCM registers online and may throw IOException.
     */
    public String register(String... senderIds) {
        SharedPreferences store = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return token;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
