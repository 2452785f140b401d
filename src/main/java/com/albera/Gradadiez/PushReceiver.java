/*
 * Turns each incoming GCM broadcast into a status-bar notification that reopens MainActivity.
 * onReceive picks the text by message type: send errors and deleted-message notices show the
 * extras, and any other type shows the "message" extra. sendNotification posts under one fixed ID,
 * so each push replaces the previous one. It adds sound and vibration only when more than
 * minPushSecondTime has passed since the last post, tracked in a static timestamp shared by all
 * instances.
 */
package com.albera.Gradadiez;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushReceiver extends BroadcastReceiver {

    /*
    This BroadcastReceiver is receiving the push notification from GCM onto the device.
    The push is a based on bundle with one key (message).
    */

    private NotificationManager mNotificationManager;
    private Context ctx;

    /**
     * Zero makes the next push always alert; resetPushNots restores that state.
     */
    private static long lastPushTime = 0;
    /**
     * Milliseconds that must pass since the previous post for a push to ring and vibrate.
     */
    private static final long minPushSecondTime = 5000;
    private static final int NOTIFICATION_ID = 1;


    public static void resetPushNots()
    {
        lastPushTime = 0;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Stored because sendNotification reads ctx instead of taking a context parameter.
        ctx = context;

        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.d("notification", messageType);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            sendNotification("Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            sendNotification("Deleted messages on server: " + intent.getExtras().toString());
        } else {
            // Regular GCM message
            sendNotification(intent.getExtras().getString("message"));
        }
        setResultCode(Activity.RESULT_OK);
    }


    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);

        Log.d("notification","notificación recibida");

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.g10_icon));
        mBuilder.setSmallIcon(R.mipmap.g10_pushicon_transparent);
        mBuilder.setContentTitle("GradaDiez");
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContentText(msg);

        Notification theFinalNotification = mBuilder.build();

        // Pushes at t=0 and t=3000 give one alert, then a silent update. Another at t=9000 is 6000
        // after the last post and alerts again. The timestamp is updated on silent posts too, so
        // pushes every 4000 ms stay silent.
        if (System.currentTimeMillis() - lastPushTime > minPushSecondTime) {
            theFinalNotification.defaults |= Notification.DEFAULT_SOUND;
            theFinalNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        theFinalNotification.defaults |= Notification.DEFAULT_LIGHTS;
        theFinalNotification.flags |= Notification.FLAG_AUTO_CANCEL;    // To remove the notification from the bar once the user access the notification
        mNotificationManager.notify(NOTIFICATION_ID, theFinalNotification);

        lastPushTime = System.currentTimeMillis();
    }

}
