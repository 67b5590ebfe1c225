/*
 * A service that keeps a static reference to its most recently created instance so that static
 * methods elsewhere can stop it or remove its foreground notification. On API 26 and above,
 * onStartCommand promotes it to the foreground with the download notification. When the app's task
 * is removed, it sets DownloadWorker.isClosed, which the download loop checks, then clears the
 * notification and stops itself.
 */
package com.bratatra.lokapala;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class KillNotificationService extends Service {
    
    private static KillNotificationService instance;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // If a close was already flagged, the service stops as soon as it is created.
        if(DownloadWorker.isClosed)  stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        
        DownloadWorker.isClosed = true;

        // Below API 26 the service was never made foreground, so the notifications are cleared
        // through NotificationManager, which removes all of this app's notifications.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        else{
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        stopSelf();
    }

    public static void StartForeground(){
        // Uses the same id as onStartCommand, so both post the one notification.
        instance.startForeground(NotificationUtility.notificationID,NotificationUtility.SetDownloadNotification(DownloadWorker.applicationIntent));
    }

    public static void StopForeground(){
        // the service may never have been started
        if(instance == null) return;
        instance.stopForeground(true);
    }

    public static void StopService(){
        // This returns quietly when no instance has been created.
        if(instance == null) return;
        StopForeground();
        instance.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NotificationUtility.notificationID,NotificationUtility.SetDownloadNotification(DownloadWorker.applicationIntent));

        return super.onStartCommand(intent, flags, startId);
    }
}
