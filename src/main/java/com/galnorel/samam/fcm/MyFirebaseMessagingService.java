/*
 * Turns incoming cloud messages into local notifications that open MainActivity. onMessageReceived
 * takes the text from the data payload's "device" entry, or from the notification body when one is
 * present, and picks a link value from a keyword in that text. showNotification then builds and
 * posts the notification and passes the link as an intent extra. Each notification uses the same
 * id for notify and for the pending intent, so a new one replaces the last instead of stacking.
 * updateLogDB appends a log entry to the cached profile's list and writes that list to the
 * signed-in user's node in the database.
 */
package com.galnorel.samam.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.Log.Log_;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;

import java.util.ArrayList;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private DatabaseReference mDatabase;
    List<Log_> logs;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser authUser;
    private Profile profile;
    /**
     * Fixed value used both as the notification id and as the PendingIntent request code, so each
     * post replaces the previous notification and FLAG_UPDATE_CURRENT rewrites the previous
     * intent's extras.
     */
    private int id = 32489;
    private User user;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // link stays "" when there is no data payload or the text matches no keyword; an empty
        // string is still put as the extra, because showNotification only skips null.
        String link = "";
        String message = "";

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // A missing "device" entry makes get return null, so contains throws and the catch
            // falls back to "main". For example, {"device":"sensor_3 high"} gives "sensor", while
            // {"device":"global sensor"} gives "main" because "global" is checked first.
            try {
                // The device value is also used as the text when there is no notification payload.
                message = remoteMessage.getData().get("device");
                if (message.contains("global")) link = "main";
                else if (message.contains("sensor")) link = "sensor";
                else if (message.contains("actuator")) link = "actuator";
            } catch (Exception e) {
                link = "main";
            }
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload replaces the text but not the link, so a message with both
            // payloads shows the body and still routes by the data's device value.
            message = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Notification Message: " + message);
        }
        // Nothing is shown when neither payload gave text, for example a data-only message with no
        // "device" entry, which leaves message null.
        if (message != null && !message.isEmpty())
            showNotification(this, message, link);
    }


    /**
     * The two SDK branches differ only in the channel setup, the channel id, the icon and the
     * color; the style, intent and notify steps are the same in both.
     */
    private void showNotification(Context context, String message, String link) {
        // The ticker starts as the full message and is cut below: a 60-character message becomes
        // its first 45 characters plus "..." (48 in all), while messages of 49 characters or fewer
        // stay whole.
        String ticker = message;
        String app_name = context.getString(R.string.app_name);
        if (message == null)
            return;
        NotificationCompat.Builder builder = null;
        PendingIntent contentIntent;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Only the ticker is shortened; the content keeps the full text.
        if (message.length() >= 50)
            ticker = message.substring(0, 45) + "...";
        // Channels exist only from Android O on. There the channel must be created before posting,
        // and the builder is tied to it through the same "4565" id. Creating a channel whose id
        // already exists is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("4565", "oreo", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);


            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(context.getResources().getColor(R.color.white))
                    .setVibrate(new long[]{0, 150, 100, 150, 100, 150})
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(ticker)
                    .setChannelId("4565")
                    .setLights(0xFF00FF00, 500, 1500)
                    .setContentTitle(app_name)
                    .setSound(sound);
            // Text longer than 30 characters gets BigTextStyle, so the expanded view shows all of
            // it; shorter text is shown only as content text.
            if (message.length() > 30)
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);
            // NEW_TASK is needed because the activity is started from a service, which has no task
            // of its own; CLEAR_TOP removes any activities above an existing MainActivity.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            if (link != null)
                notificationIntent.putExtra(Constants.KEY_LINK, link);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With the fixed request code, FLAG_UPDATE_CURRENT makes the one pending intent carry
            // the newest link extra.
            contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            // Add as notification
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        } else {
            // Before Android O there is no channel, and a separate drawable icon and color are
            // used.
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_not)
                    .setColor(context.getResources().getColor(R.color.lightness_blue))
                    .setVibrate(new long[]{0, 150, 100, 150, 100, 150})
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(ticker)
                    .setLights(0xFF00FF00, 500, 1500)
                    .setContentTitle(app_name)
                    .setSound(sound);
            if (message.length() > 30)
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            builder.setContentText(message);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            if (link != null)
                notificationIntent.putExtra(Constants.KEY_LINK, link);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            // Add as notification
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Reloads the profile from the JSON saved in preferences under KEY_USER on every call, appends
     * l, and writes the whole list under the user's logs child. It requires a signed-in user and a
     * stored profile that has a user.
     */
    private void updateLogDB(Log_ l) {

        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        authUser = firebaseAuth.getCurrentUser();
        profile = Util.getGson().fromJson(Util.getPref(getApplicationContext(), Constants.KEY_USER), Profile.class);
        user = profile.getUser();
        logs = profile.getUser().getLogs();
        // A profile with no logs starts a new list, so the first entry writes a list with one
        // element.
        if (logs == null) {
            logs = new ArrayList<>();
        }
        logs.add(l);
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_LOGS_DB).setValue(logs)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Preferences are saved only after a successful write, so after a failed
                        // write the stored JSON still holds the old list.
                        if (task.isSuccessful()) {
                            Log.e(TAG, "Notification added to log db");
                            profile.getUser().setLogs(logs);
                            Util.savePref(getApplicationContext(), Constants.KEY_USER, Util.getGson().toJson(profile));
                        } else {
                            Log.e(TAG, "Notification adding failed");
                        }
                    }
                });
    }
}
