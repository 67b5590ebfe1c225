/*
 * Runs BackgroundDownloadManager the way Unity would: AddDownload and StartDownload, with
 * Robolectric's activity lifecycle and a simulated DownloadManager advanced by runUntil. The tests
 * check what reaches UnityPlayer.messages, the notification under id 123, the files on disk, and
 * the state of KillNotificationService. DownloadWorker's static fields (failID, isCompleted,
 * isDownloading) outlive each test, which is why setUp resets failID. A helper can leave the app
 * mid-download and start the service by hand, because Robolectric records a started service but
 * does not run it.
 */
package com.bratatra.lokapala;

import static com.bratatra.lokapala.UnityHostExample.downloadManager;
import static com.bratatra.lokapala.UnityHostExample.finishMessage;
import static com.bratatra.lokapala.UnityHostExample.runUntil;
import static com.bratatra.lokapala.UnityHostExample.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Downloads driven by Unity's calls and by Android's lifecycle, as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<BackgroundDownloadManager> app;
    private BackgroundDownloadManager unity;

    @Before
    public void setUp() {
        app = UnityHostExample.start();
        unity = app.get();
        unity.Initialize();
        // failID is static and would otherwise carry a failure over from an earlier test.
        DownloadWorker.failID = -1;
    }

    private byte[] add(String name, int bytes, int displaySize) throws Exception {
        byte[] data = new byte[bytes];
        // Seeding with the size makes each file's bytes repeatable from run to run.
        new Random(bytes).nextBytes(data);
        File source = folder.newFile(name);
        Files.write(source.toPath(), data);
        // The "got-" prefix keeps the destination apart from the served source. The simulated
        // DownloadManager fails any download whose destination already exists. The display size is
        // the file's share of the progress total.
        unity.AddDownload(serve(source), new File(folder.getRoot(), "got-" + name).getPath(), name, displaySize);
        return data;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This returns null once the notification is cancelled, or if none was posted.
        return shadowOf(manager).getNotification(123);
    }

    /** Leaves the app mid-download and starts the service that onPause asks for, as Android would. */
    private KillNotificationService leave() throws Exception {
        // Waiting for exactly one enqueued request means the first file is in progress when the
        // app pauses.
        runUntil(() -> downloadManager().getRequestCount() == 1);
        app.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KillNotificationService.class.getName(), started.getComponent().getClassName());
        // Starting the service by hand stands in for Android running what onPause asked for.
        KillNotificationService service = Robolectric.buildService(KillNotificationService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
        return service;
    }

    private List<String> lastMessages(int count) {
        List<String> messages = UnityPlayer.messages;
        // This is a view of the shared list and throws if fewer than count messages exist.
        return messages.subList(messages.size() - count, messages.size());
    }

    @Test
    public void downloadsEachFileReportingProgressThenFinishes() throws Exception {
        byte[] a = add("a.bin", 3000, 30);
        byte[] b = add("b.bin", 7000, 70);
        // This old file can only be replaced if the code under test removes it first; otherwise
        // the b.bin download fails.
        Files.write(new File(folder.getRoot(), "got-b.bin").toPath(), new byte[]{1}); // an old file at the path
        unity.StartDownload();

        runUntil(() -> finishMessage() != null);

        assertEquals(Arrays.asList("BackgroundDownloader OnDownloadFinish -1"), lastMessages(1));
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.stream()
                .anyMatch(m -> m.matches("BackgroundDownloader UpdateProgress (30|65)%b\\.bin")));
        assertArrayEquals(a, Files.readAllBytes(new File(folder.getRoot(), "got-a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(folder.getRoot(), "got-b.bin").toPath()));
    }

    @Test
    public void aFailedDownloadEndsTheRunWithMinusTwoAndKeepsItsId_thenARetryRuns() throws Exception {
        File missing = new File(folder.getRoot(), "missing.bin");
        // The file does not exist yet, so the server answers 404 and the first simulated step
        // fails the download.
        unity.AddDownload(serve(missing), new File(folder.getRoot(), "got.bin").getPath(), "missing.bin", 10);
        unity.StartDownload();

        runUntil(() -> finishMessage() != null);

        assertEquals("BackgroundDownloader OnDownloadFinish -2", finishMessage());
        // failID holds the DownloadManager id of the failed request, and looking it up returns the
        // URL that failed.
        DownloadManager.Request failed = downloadManager().getRequest(DownloadWorker.failID);
        assertEquals(serve(missing), shadowOf(failed).getUri().toString());
        assertNull(notification());

        // Once the file exists, the server answers 200 for the retry.
        Files.write(missing.toPath(), new byte[]{7});
        shadowOf(failed).setStatus(0); // Android makes a new download of each enqueue; Robolectric keeps it on the request
        // Clearing the messages lets finishMessage find the retry's result instead of the earlier
        // -2.
        UnityPlayer.messages.clear();
        unity.StartDownload();
        runUntil(() -> finishMessage() != null);
        assertEquals("BackgroundDownloader OnDownloadFinish -1", finishMessage());
    }

    @Test
    public void inTheBackgroundTheNotificationShowsProgressAndUnityGetsTheNamesOnReturn() throws Exception {
        add("a.bin", 3000, 30);
        add("b.bin", 7000, 70);
        unity.StartDownload();
        KillNotificationService service = leave();

        // A progress of 30 or more means a.bin, with its share of 30 out of 100, has finished.
        runUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) >= 30);
        assertEquals(100, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        runUntil(() -> "Download complete".equals(String.valueOf(notification().extras.get(Notification.EXTRA_TEXT))));
        // The work is complete, but no finish message has reached Unity while the app is in the
        // background.
        assertTrue(DownloadWorker.isCompleted);
        assertNull(finishMessage());

        app.resume();
        runUntil(() -> shadowOf(service).isStoppedBySelf()); // the worker stops it after its last message

        // After resume, Unity gets one WriteData per file, in the order they were added, and then
        // the finish.
        assertEquals(Arrays.asList("BackgroundDownloader WriteData a.bin", "BackgroundDownloader WriteData b.bin",
                "BackgroundDownloader OnDownloadFinish -1"), lastMessages(3));
        assertNull(notification());
    }

    @Test
    public void swipingTheTaskAwayStopsBeforeTheNextFile() throws Exception {
        add("a.bin", 3000, 30);
        add("b.bin", 7000, 70);
        unity.StartDownload();
        KillNotificationService service = leave();

        service.onTaskRemoved(new Intent());
        // The wait is for the worker to stop, not for a finish message.
        runUntil(() -> !DownloadWorker.isDownloading);

        // Only a.bin was ever enqueued, so b.bin never started.
        assertEquals(1, downloadManager().getRequestCount());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(finishMessage());
    }

    @Test
    public void closingTheAppEndsTheNotificationTheWorkAndTheService() throws Exception {
        add("a.bin", 3000, 30);
        unity.StartDownload();
        KillNotificationService service = leave();

        app.stop().destroy();

        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The unique work name here is the same string as the notification channel id.
        List<WorkInfo> work = WorkManager.getInstance(unity).getWorkInfosForUniqueWork("LokapalaBGDL").get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        // the cancelled worker still polls its file: fail it, so that it ends here
        shadowOf(downloadManager().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        runUntil(() -> finishMessage() != null);
    }

    @Test
    public void closingTheAppBeforeInitializeDoesNotThrow() {
        ActivityController<BackgroundDownloadManager> other = UnityHostExample.start();
        // This test passes as long as the lifecycle raises nothing on an activity where Initialize
        // was never called.
        other.pause().stop().destroy();
    }

    @Test
    public void aNewIntentIsForwardedToFirebase() {
        Intent tapped = new Intent().setData(Uri.parse("lokapala://news/1")).putExtra("google.message_id", "m1");

        app.newIntent(tapped);

        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(unity, MessageForwardingService.class), forwarded.getComponent());
        // The forwarded intent gets Firebase's receive action and keeps the tapped intent's extras
        // and data.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals(tapped.getData(), forwarded.getData());
    }
}
