/*
 * Builds and posts one download notification under a fixed id on the current Unity activity's
 * NotificationManager. The progress form is ongoing, the finished form can be dismissed, and
 * CancelNotification removes whichever is showing. SetDownloadNotification has to run first,
 * because it stores the tap intent in a static field that every later builder reads. Each post
 * reuses the id, so it replaces the notification before it instead of adding another.
 */
package com.bratatra.lokapala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.bratatra.backgrounddownload.R;
import com.unity3d.player.UnityPlayer;

/**
 * The download notification, posted under id 123, the id KillNotificationService runs in the
 * foreground with. Its progress is counted in the display sizes, out of DownloadWorker.totalDownloadSize.
 */
public class NotificationUtility {

    /**
     * Every post and the cancel share this id, so a newer notification always replaces the older
     * one.
     */
    final static int notificationID = 123;
    final private static String channelID = "LokapalaBGDL";

    /**
     * This stays null until SetDownloadNotification runs. After that, the progress builders and
     * the finished builder all attach it.
     */
    private static PendingIntent contentIntent;

    //post the download notification, which opens the app when tapped
    public static Notification SetDownloadNotification(PendingIntent intent){
        contentIntent = intent;
        // The built Notification is returned as well as posted, so the caller holds the same
        // object that is showing.
        return NotifyProgress(DownloadWorker.currentDownloadSize);
    }

    public static void UpdateNotificationProgress(int progress){
        NotifyProgress(progress);
    }

    public static void FinishNotification(){
        // This builder sets no progress bar and no ongoing flag, so it swaps the running bar for a
        // notification the user can dismiss, and tapping it clears it.
        Notify(GetBuilder().setContentText("Download complete").setAutoCancel(true));
    }

    public static void CancelNotification(){
        GetNotificationManager().cancel(notificationID);
    }

    private static Notification NotifyProgress(int progress){
        return Notify(GetBuilder()
                .setContentText("Downloading")
                .setOngoing(true)
                .setProgress(DownloadWorker.totalDownloadSize, progress, false));
    }

    private static Notification Notify(Notification.Builder builder){
        Notification notification = builder.build();
        GetNotificationManager().notify(notificationID, notification);
        return notification;
    }

    private static Notification.Builder GetBuilder(){
        Context context = UnityPlayer.currentActivity;
        Notification.Builder builder;

        //on API 26 or greater, a notification needs its channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // This runs on every build. Android treats re-creating an existing channel as no new
            // channel, and low importance posts without sound.
            GetNotificationManager().createNotificationChannel(
                    new NotificationChannel(channelID, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, channelID);
        }
        else{
            builder = new Notification.Builder(context);
        }

        return builder
                .setSmallIcon(R.drawable.ic_stat_notification_active)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true);
    }

    private static NotificationManager GetNotificationManager(){
        // This needs UnityPlayer.currentActivity to be set; if it is null, this throws
        // NullPointerException.
        return (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
