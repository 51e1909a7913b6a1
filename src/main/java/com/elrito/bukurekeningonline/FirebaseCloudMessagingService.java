/*
 * Turns an incoming push message into a notification whose tap target depends on the message data.
 * The "type" value from the data payload picks the target: a browser view of "url_link", the
 * journal entry screen with in_out 1 or 0, or the loan entry screen with type 1 or 2; any other or
 * missing type keeps the splash screen. The single pIntent variable starts as the splash-screen
 * default and is overwritten by whichever branch matches. The notification's title and body come
 * from the message's own notification payload, not from the data map.
 */
package com.elrito.bukurekeningonline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> msg_data = remoteMessage.getData();

        Intent intent = new Intent(getBaseContext(), SplashScreen.class);
        // Default target: an absent or unrecognised "type" falls through every branch and leaves
        // this splash-screen intent in place.
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);

        try{
            // Map.get returns null for a missing key, so a message without "type" throws a
            // NullPointerException at the first equals call below; the catch swallows it and the
            // default intent stays.
            String type = msg_data.get("type");
            String url_link = msg_data.get("url_link");


            if(type.equals("url_link")){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url_link));
                pIntent = PendingIntent.getActivity(getBaseContext(), 0, i, 0);
            }
            else if(type.equals("new_income")){
                // The income and outcome branches build the same intent and differ only in the
                // in_out extra, 1 here and 0 below.
                Intent i = new Intent(getBaseContext(), JournalAddActivity.class);
                i.putExtra("id", 0);
                i.putExtra("in_out", 1);
                i.putExtra("json", (String) null);
                // Every PendingIntent here uses request code 0, so FLAG_UPDATE_CURRENT is what
                // replaces the extras of an already existing matching PendingIntent with these new
                // ones.
                pIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else if(type.equals("new_outcome")){
                Intent i = new Intent(getBaseContext(), JournalAddActivity.class);
                i.putExtra("id", 0);
                i.putExtra("in_out", 0);
                i.putExtra("json", (String) null);
                pIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else if(type.equals("new_hutang")){
                Intent i = new Intent(getBaseContext(), LoanAddActivity.class);
                i.putExtra("type", 1);
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
                // service, not an activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The loan screens open at once when the message arrives, and the same intent is
                // also attached to the notification.
                startActivity(i);
                pIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else if(type.equals("new_piutang")){
                Intent i = new Intent(getBaseContext(), LoanAddActivity.class);
                i.putExtra("type", 2);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                pIntent = PendingIntent.getActivity(getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }catch(Exception e){
            // keep the intent chosen so far when the message data can't be handled
        }finally {
            // This block runs even after an exception above, so a failed parse still posts a
            // notification with the default intent. A notification is posted only on API 26 and
            // later, and only for a message that carries one (a data-only message has none).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && remoteMessage.getNotification() != null) {
                // The channel is created again for each message; re-creating a channel with the
                // same id keeps a single channel rather than adding another.
                String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                String channelName = getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

                Notification notification = new Notification.Builder(this)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.ic_kasvlo))
                        .setSmallIcon(R.mipmap.ic_kasvlo)
                        .setContentIntent(pIntent)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                // The fixed id 1 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(1, notification);
            }
        }
    }
}
