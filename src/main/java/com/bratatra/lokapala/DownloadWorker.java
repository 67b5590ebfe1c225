package com.bratatra.lokapala;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs the queued downloads one after another through DownloadManager. Its input comes from the
 * static lists that BackgroundDownloadManager fills.
 */
public class DownloadWorker extends Worker {

    public static long failID;

    private DownloadManager downloadManager;
    private ColumnIndexCache mIndexCache;
    /**
     * requestList, downloadList, pathList and sizeList are parallel: index i in each describes the
     * same file.
     */
    public static LinkedList<DownloadManager.Request> requestList = new LinkedList<>();
    public static LinkedList<String> downloadList = new LinkedList<>();
    public static LinkedList<String> pathList = new LinkedList<>();
    public static LinkedList<Integer> sizeList = new LinkedList<>();


    //different with above list, this list only add finished download.
    public static LinkedList<String> dataQueue = new LinkedList<>();
    /**
     * updateQueue is only appended to here, while dataQueue is emptied by UnityWriteData.
     */
    public static LinkedList<String> updateQueue = new LinkedList<>();


    private int downloadIndex;
    /**
     * totalDownloadSize is the sum of sizeList; currentDownloadSize is the sum for items already
     * finished.
     */
    public static int totalDownloadSize,currentDownloadSize;
    public static boolean isDownloading,isCompleted;
    public static boolean isActive = true;
    public static boolean isClosed;

    private int finishCooldown = 500;

    public static PendingIntent applicationIntent;
    final private String workTag = "LokapalaBGDL";

    private ColumnIndexCache indexCache;



    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
        indexCache =new ColumnIndexCache();
        mIndexCache = new ColumnIndexCache();
    }


    @Override
    public Result doWork() {

        StartDownload();

        return Result.success();
    }
    
    @SuppressLint("RestrictedApi")
    private void StartDownload(){

        // isCompleted stays true until Initialize resets it, so a second start without Initialize
        // does nothing.
        if(isClosed) return;

        if(isCompleted) return;

        //if download is already execute, then this job should be cancel.
        if(isDownloading) return;

        //if this job is already scheduled, then shouldn't execute it. 
        if(isWorkScheduled(workTag)) return;

        currentDownloadSize = 0;
        totalDownloadSize = GetDownloadSize();
        NotificationUtility.SetDownloadNotification(applicationIntent);
        isDownloading = true;

        // The loop resumes from downloadIndex, which records the item in progress.
        for(int i = downloadIndex; i < requestList.size();i++){

            //we need to check if the download is suspended in keep looping or not
            if(isClosed){
                // isClosed is checked only before each file, so a file already downloading keeps
                // polling until it ends.
                NotificationUtility.CancelNotification();

                isDownloading = false;

                KillNotificationService.StopService();

                return;
            }

            //Deleting previous download file
            File file = new File(pathList.get(i));
            if(file.exists()) file.delete();

            downloadIndex = i;
            long downloadID = GetDownloadManager(UnityPlayer.currentActivity).enqueue(requestList.get(i));
            String downloadName = downloadList.get(i);
            int size = sizeList.get(i);

            //check the status of the download.
            int status = GetDownloadStatus(downloadID);

            //start downloading process, polling until the process finish.
            while (status != DownloadManager.STATUS_SUCCESSFUL) {

                //calculate the progress of downloading
                float progress = GetDownloadProgress(downloadID);
                // This scales progress within the file by its size. Example: with sizes 30 and 70
                // and the second file half done, it gives 35; adding the finished 30 reports "65%"
                // followed by the name.
                int nowProgress = (int)Math.floor(progress * size);

                //if the user is currently open the app.
                if (isActive) UnityUpdateProgress(nowProgress + currentDownloadSize + "%" + downloadName);
                //if the user not opening the app, then we need to update the progress per notification.
                else {
                    try {
                        NotificationUtility.UpdateNotificationProgress(nowProgress + currentDownloadSize);
                        // The loop sleeps only in the background, 500 ms between notification
                        // updates.
                        Thread.sleep(finishCooldown);
                    } catch (InterruptedException e) {
                        // the worker is being stopped: end the run as a close does
                        e.printStackTrace();
                        NotificationUtility.CancelNotification();
                        isDownloading = false;
                        KillNotificationService.StopService();
                        return;
                    }
                }

                // Check if the download did fail.
                status = GetDownloadStatus(downloadID);
                if (status == DownloadManager.STATUS_FAILED) {
                    // "-2" tells Unity the run failed, and failID keeps the id of the failed
                    // download.
                    failID = downloadID;
                    NotificationUtility.CancelNotification();
                    isDownloading = false;
                    KillNotificationService.StopService();
                    UnityOnDownloadFinish("-2");
                    return;
                }
            }

            //calculate the progression after download file.
            CalculateDownloadProgress(i);
            
            //write data when user is inactive
            if(!isActive) {
                // In the background, finished names are queued so Unity receives them on resume or
                // at the end.
                dataQueue.add(downloadName);
                updateQueue.add(downloadName);
            }
        }


        //after the download is finish, all we need to do is clean up and send the signal.
        isDownloading = false;
        isCompleted = true;

        //if the user is in background, then we need to send the complete notification to mobile
        if(!isActive) {
            NotificationUtility.FinishNotification();
        }

        //wait until the app is back in the foreground.
        while(!isActive) {
            try {
                // The worker stays alive while the app is in the background, so the messages below
                // go out only after it returns.
                Thread.sleep(finishCooldown);
            } catch (InterruptedException e) {
                // the worker is being stopped: stop waiting and report now
                e.printStackTrace();
                break;
            }
        }



        //OnDownloadFinish
        if(dataQueue.size() > 0) UnityWriteData();
        // WriteData messages always go out before "-1", the success signal.
        UnityOnDownloadFinish("-1");
        
        KillNotificationService.StopService();
        stop();
    }

    //Check is this work is scheduled or running.
    private boolean isWorkScheduled(String tag) {
        WorkManager instance = WorkManager.getInstance(UnityPlayer.currentActivity);
        Future<List<WorkInfo>> statuses = instance.getWorkInfosByTag(tag);
        boolean running = false;
        try {
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // Any running or enqueued entry counts, and an exception leaves the result false.
                running |= state == WorkInfo.State.RUNNING | state == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return running;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        NotificationUtility.CancelNotification();
    }

    //Unity Communication Lint
    private void UnityUpdateProgress(String progress){
        UnityPlayer.UnitySendMessage("BackgroundDownloader", "UpdateProgress", progress);
    }

    private void UnityOnDownloadFinish(String fail){
        UnityPlayer.UnitySendMessage("BackgroundDownloader", "OnDownloadFinish", fail);
    }

    /**
     * Sends each queued name to Unity, then empties the queue. It is called both on resume and at
     * finish.
     */
    public static void UnityWriteData(){
        if(dataQueue.size() > 0){
            for(int i = 0; i < dataQueue.size(); i++)
                UnityPlayer.UnitySendMessage("BackgroundDownloader", "WriteData", dataQueue.get(i));
        }
        dataQueue.clear();
    }

    private int GetDownloadSize(){
        int downloadSize = 0;
        for(int i = 0 ; i < sizeList.size() ; i++) downloadSize += sizeList.get(i);
        return downloadSize;
    }

    private void CalculateDownloadProgress(int index){
        currentDownloadSize += sizeList.get(index);
    }

    public float GetDownloadProgress(long downloadId) {
        float result = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        DownloadManager downloadManager = GetDownloadManager(UnityPlayer.currentActivity);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                long bytesTotal = cursor.getLong(mIndexCache.getColumnIndex(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // -1 means the total size is not known yet, and progress stays 0 until it is.
                if(bytesTotal == -1) return result;
                long bytesSoFar = cursor.getLong(mIndexCache.getColumnIndex(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                result = (float)bytesSoFar / bytesTotal;
            } else {
                Log.e("BackgroundDownloader", "No download was found with the given ID.");
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    private DownloadManager GetDownloadManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null!");
        }

        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return downloadManager;
    }

    private int GetDownloadStatus(long id){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        DownloadManager downloadManager = GetDownloadManager(UnityPlayer.currentActivity);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) return cursor.getInt(indexCache.getColumnIndex(cursor, DownloadManager.COLUMN_STATUS));
            else Log.e("BackgroundDownloader", "not found..");

        }finally {
            cursor.close();
        }
        // A download whose row is not found is reported as failed, which ends the run through the
        // failure path.
        return DownloadManager.STATUS_FAILED;
    }
}
