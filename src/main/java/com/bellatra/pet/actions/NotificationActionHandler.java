/*
 * Shows and clears an alert notification under one fixed id. The constructor creates the
 * high-importance alert channel on Android 8.0 and later, then at once posts a disconnected
 * notice. onDeviceEmergency replaces that same notification with the emergency text and
 * onCancelEmergency removes it. Tapping either notification opens MainActivity.
 */
package com.bellatra.pet.actions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bellatra.pet.MainActivity;
import com.bellatra.pet.PETDevice;
import com.bellatra.pet.R;

/** This handles the notification action when the service is running, adding additional functions like cancel */
public class NotificationActionHandler extends DeviceActionHandler {
    private static final String TAG = "PET::NotifActHandler";
    private static final String ALERT_CHANNEL_ID = "PET Alert Notifications";

    /**
     * Both notifications share this id, so the emergency one replaces the disconnected notice
     * instead of adding a second, and cancel removes whichever is showing.
     */
    private static final int ALERT_NOTIFICATION_ID = 102;

    private PendingIntent mNotificationIntent;
    private NotificationManager mNotificationManager;

    public NotificationActionHandler(Context context, SharedPreferences sharedPreferences) {
        super(context, sharedPreferences);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifIntent = new Intent(mContext, MainActivity.class);
        // Built once with request code 0 and no flags, then reused by every notification this
        // handler posts.
        mNotificationIntent = PendingIntent.getActivity(mContext, 0, notifIntent, 0);

        NotificationChannel alertChannel = null;
        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second channel, so making another handler is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(alertChannel);


        }
        // On versions before API 26 NotificationCompat ignores the channel id given here.
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext, ALERT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(mContext.getString(R.string.notification_title))
                .setContentText(mContext.getString(R.string.notification_disconnected))
                .setContentIntent(mNotificationIntent)
                .setOngoing(false);

        mNotificationManager.notify(ALERT_NOTIFICATION_ID, builder.build());
    }


    @Override
    public void onDeviceEmergency(PETDevice device, Location location)
    {
        // Same settings as the constructor's notice, with the alert title and emergency text.
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext, ALERT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(mContext.getString(R.string.alert_title))
                .setContentText(mContext.getString(R.string.emergency))
                .setContentIntent(mNotificationIntent)
                .setOngoing(false);
        Notification notification = builder.build();
        mNotificationManager.notify(ALERT_NOTIFICATION_ID, notification);
    }

    @Override
    public void onCancelEmergency()
    {
        mNotificationManager.cancel(ALERT_NOTIFICATION_ID);
    }
}
