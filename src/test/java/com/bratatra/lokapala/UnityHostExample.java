package com.bratatra.lokapala;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.alviren.padnative.PADUtilities;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Plays Unity's part, which can't be had here, with Robolectric as Android:
 * <pre>
 * mvn test -Dtest=UnityHostExample -Dfiles=a.bin,b.bin -Dsizes=30,70 [-Ddestination=dir] [-Dassets.dir=dir]
 * </pre>
 * It serves the local files over HTTP on this machine, as DownloadManager takes only HTTP(S), and
 * downloads them through BackgroundDownloadManager, printing what Unity receives; then it reads the
 * install-time assets packed from assets.dir through PADUtilities.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static boolean providerCreated;
    private static boolean echo;
    private static int echoed;
    private static HttpServer server;

    @Test
    public void run() throws Exception {
        echo = true;
        start();
        BackgroundDownloadManager unity = (BackgroundDownloadManager) UnityPlayer.currentActivity;
        File destination = new File(System.getProperty("destination", "target/downloads"));
        destination.mkdirs();
        String[] sizes = System.getProperty("sizes", "").split(",");
        String[] files = System.getProperty("files", "").split(",");

        unity.Initialize();
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            unity.AddDownload(serve(file),
                    new File(destination, file.getName()).getAbsolutePath(), file.getName(),
                    Integer.parseInt(sizes[i].trim()));
        }
        unity.StartDownload();
        runUntil(() -> finishMessage() != null);

        PADUtilities pad = new PADUtilities();
        System.out.println("asset names: " + String.join(", ", pad.getAvailablePath("")));
        Path assets = Paths.get(System.getProperty("assets.dir"));
        try (Stream<Path> walk = Files.walk(assets)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String name = assets.relativize(path).toString();
                System.out.println("asset " + name + ": " + pad.loadInstallTimeBundle(name).length + " bytes, md5 "
                        + pad.getFileHash(name) + ", text: " + pad.loadInstallTimeTextAsset(name));
            }
        }
        System.out.println("missing asset: \"" + pad.loadInstallTimeTextAsset("no-such-asset") + "\", log: " + pad.getLog());
    }

    /** Starts the launcher activity as Android would, the manifest's provider first, and clears what Unity got. */
    public static ActivityController<BackgroundDownloadManager> start() {
        if (!providerCreated) {
            // WorkManager starts itself from this provider, once in a process.
            Robolectric.setupContentProvider(InitializationProvider.class);
            providerCreated = true;
        }
        UnityPlayer.messages.clear();
        echoed = 0;
        return Robolectric.buildActivity(BackgroundDownloadManager.class).setup();
    }

    /** Idles the main looper and plays Android's DownloadManager until done holds, for 30 seconds at most. */
    public static void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; Unity got " + UnityPlayer.messages);
            shadowOf(Looper.getMainLooper()).idle();
            playDownloadManager();
            Thread.sleep(20);
        }
        echo();
    }

    /** The URL at which a local file is served on the loopback address; a missing file answers 404. */
    public static String serve(File file) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                File served = new File(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(served.isFile() ? 200 : 404, served.isFile() ? served.length() : -1);
                if (served.isFile()) Files.copy(served.toPath(), exchange.getResponseBody());
                exchange.close();
            });
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + file.getAbsoluteFile().toURI().getRawPath();
    }

    public static String finishMessage() {
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages)
                if (message.startsWith("BackgroundDownloader OnDownloadFinish")) return message;
        }
        return null;
    }

    public static ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Moves each download on by one step, as Android's DownloadManager would: a new one that its
     * server answers goes half way, a running one is fetched into its destination and succeeds. A
     * server's error fails it, as does a destination that is still there.
     */
    private static void playDownloadManager() throws Exception {
        ShadowDownloadManager dm = downloadManager();
        for (long id = 0; id < dm.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
            if (request.getStatus() != 0 && request.getStatus() != DownloadManager.STATUS_RUNNING) continue;
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            boolean found = connection.getResponseCode() == 200;
            if (request.getStatus() == 0) {
                request.setTotalSize(connection.getContentLengthLong());
                request.setBytesSoFar(connection.getContentLengthLong() / 2);
                request.setStatus(found ? DownloadManager.STATUS_RUNNING : DownloadManager.STATUS_FAILED);
            } else {
                File target = new File(request.getDestination().getPath());
                boolean fetched = found && !target.exists() && Files.copy(connection.getInputStream(), target.toPath()) >= 0;
                request.setBytesSoFar(request.getTotalSize());
                request.setStatus(fetched ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            }
            connection.disconnect();
        }
        echo();
    }

    private static void echo() {
        synchronized (UnityPlayer.messages) {
            for (; echo && echoed < UnityPlayer.messages.size(); echoed++)
                System.out.println("Unity <- " + UnityPlayer.messages.get(echoed));
        }
    }
}
