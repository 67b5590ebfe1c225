package com.bratatra.lokapala;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

/**
 * Unity activity that fills the static state in DownloadWorker and schedules it. It also moves
 * progress reporting between Unity and a notification as the app enters or leaves the foreground.
 */
public class BackgroundDownloadManager extends UnityPlayerActivity {
    final private String workTag = "LokapalaBGDL";

    private ColumnIndexCache mIndexCache = new ColumnIndexCache();
    private WorkManager workManager;

    private int counterDelay = 1000;

    @Override
    protected void onNewIntent(Intent intent) {
        // Forward the new intent to the Firebase messaging service.
        Intent forwardedIntent = new Intent(this, MessageForwardingService.class);
        forwardedIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardedIntent.putExtras(intent);
        forwardedIntent.setData(intent.getData());
        MessageForwardingService.enqueueWork(this, forwardedIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 检查重复Unity Player
        if (mUnityPlayer != null) {
            // A player left from an earlier instance is quit before super.onCreate runs, so only
            // one player stays live.
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }


    //Lifecycle monitoring, tracks whether the app is in the foreground
    @Override
    protected void onStart() {
        super.onStart();
        DownloadWorker.isActive = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        DownloadWorker.isActive = true;

        //if this job is not in progress, then we don't have to proceed.
        if(!DownloadWorker.isDownloading) return;

        //on API 26 or greater, we need to kill the notification service
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On O and above the notification belongs to the foreground service, so stopping the
            // service removes it.
            KillNotificationService.StopService();
        } else {
            //else, we just destroy the notification.
            NotificationUtility.CancelNotification();
        }

        // This sends Unity the names of files that finished while the app was in the background.
        UpdateProgressUponResume();
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // With isActive false the worker reports progress by notification. Once finished, it waits
        // until the app returns before reporting to Unity.
        DownloadWorker.isActive = false;

        //if this job is not in progress, then we don't have to proceed.
        if(!DownloadWorker.isDownloading) return;

        //on API 26 or greater, we need to start a foreground service for the notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationServiceIntent = new Intent(this,KillNotificationService.class);
            // The service is started here only while downloading. Its onStartCommand promotes it
            // to foreground with the download notification.
            this.startForegroundService(notificationServiceIntent);
        }

        //[백그라운드 진입] 현재 진행도로 진입
        NotificationUtility.UpdateNotificationProgress(DownloadWorker.currentDownloadSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationUtility.CancelNotification(); //get rid of notification
        WorkManager.getInstance(this).cancelAllWork(); //stop this job
        KillNotificationService.StopService();
    }

    //Initialize all the variable
    public void Initialize(){ 

        //init worker
        workManager = WorkManager.getInstance(UnityPlayer.currentActivity);

        //cancel all the job in the background
        workManager.cancelAllWork();

        //reset all the data
        DownloadWorker.isDownloading = false;
        // isCompleted must be reset here, because the worker returns at once while it is still
        // true from an earlier run.
        DownloadWorker.isCompleted = false;
        DownloadWorker.isActive = true;
        DownloadWorker.isClosed = false;
        DownloadWorker.applicationIntent = GetApplicationIntent();

        //clear list
        DownloadWorker.pathList.clear();
        // The four lists are parallel by index and must be cleared together.
        DownloadWorker.requestList.clear();
        DownloadWorker.downloadList.clear();
        DownloadWorker.sizeList.clear();

        DownloadWorker.dataQueue.clear();

    }

    /**
     * Appends one entry to each parallel list, so index i describes the same file in all of them.
     * Call this after Initialize and before StartDownload.
     */
    public void AddDownload(String remoteUrl, String localPath, String displayName, int displaySize){
        //add the download to download list
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(remoteUrl));
        request.
            setDestinationUri(Uri.fromFile(new File(localPath))).
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN).
            setVisibleInDownloadsUi(false);

        //store the settings
        DownloadWorker.pathList.add(localPath);
        DownloadWorker.requestList.add(request);
        DownloadWorker.downloadList.add(displayName);
        DownloadWorker.sizeList.add(displaySize);
    }

    //start the job for worker
    public void StartDownload(){


        OneTimeWorkRequest workRequest;
        // From S on the work is expedited; when the expedited quota runs out, it runs as ordinary
        // work instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).build();
        }
        else{
            workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        }


        // REPLACE cancels any work already queued under this unique name and queues the new
        // request.
        WorkManager.getInstance(UnityPlayer.currentActivity).enqueueUniqueWork(
                workTag,
                ExistingWorkPolicy.REPLACE,
                workRequest);
        
        //add service for kill notification
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // Below O a plain started service is enough; its onTaskRemoved sets isClosed when the
            // task is swiped away.
            Intent killServiceIntent = new Intent(this,KillNotificationService.class);
            this.startService(killServiceIntent);
        }

    }

    private void UpdateProgressUponResume(){

        //write data to unity.
        DownloadWorker.UnityWriteData();

    }

    private PendingIntent GetApplicationIntent(){
        // CLEAR_TOP with SINGLE_TOP brings back the running activity through onNewIntent instead
        // of creating another one.
        Intent intent = new Intent(this, BackgroundDownloadManager.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setPackage(getPackageName());

        PendingIntent pendingIntent;
        // From S on a PendingIntent must state its mutability, so the immutable form is used
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent, 0);
        }

        return pendingIntent;
    }


}
