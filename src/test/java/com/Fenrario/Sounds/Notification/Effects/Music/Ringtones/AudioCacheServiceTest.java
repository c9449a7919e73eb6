/*
 * Robolectric tests drive AudioCacheService through start commands and direct calls against a
 * loopback HttpServer. Robolectric does not run the helper services that the service starts, so
 * runStartedServices creates each one and calls onHandleIntent on the test thread. idle delivers
 * the local broadcasts queued on the main looper. The receiver sorts AudioCache broadcasts into
 * two lists, and broadcasts() turns the received ones into action suffixes for comparison, keeping
 * the intents in last for checks on extras.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Ends with a dot so action and extra names are built by appending.
     */
    private static final String PKG = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String EXTRA = PKG + "extra.";
    private static final String BROADCAST = PKG + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller from start is kept so tearDown destroys each service.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /** The AudioCache broadcasts but STATUS_CHANGE, and those of STATUS_CHANGE. */
    private final List<Intent> received = new ArrayList<>(), statusChanges = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (intent.getAction().endsWith("STATUS_CHANGE") ? statusChanges : received).add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An action missing from this list is never received, so a test expecting it fails as if
        // the action were never sent.
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "LOADED",
                "STATUS_CHANGE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(BROADCAST + name);
        // Senders add CATEGORY_DEFAULT, and an intent matches only if the filter lists each of its
        // categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Serves "sound at <path>" as audio, a page as text/html, and 404 under /missing.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request for /sounds/bell.ogg gets the body sound at /sounds/bell.ogg, which
            // downloadStoresFileAndSavesMap compares with the saved file.
            byte[] body = ("sound at " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The fixed length sets Content-Length, so FileDownloader's total is known.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Creates AudioCacheService and hands it START, as Android starts it. */
    private AudioCacheService start() {
        // The service is built with the START intent, as Android would deliver it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, command("START"));
        controllers.add(controller);
        // Start id 1; later commands to the same service pass 2 and 3.
        controller.create().startCommand(0, 1);
        return controller.get();
    }

    private static void idle() {
        // Local broadcasts are delivered on the main looper, so nothing reaches the receiver until
        // this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: creates each helper service that was started and hands it its intent. */
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        // onHandleIntent is protected in IntentService, so it is reached by reflection and runs on
        // this thread rather than on IntentService's worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Services started while one runs join the queue and are taken by the same loop, which is
        // how AudioCacheSaver comes to follow FileDownloader.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildService(type, next).create().get(), next);
            names.add(type.getSimpleName());
            // Idling after each helper lets AudioCacheService act on that helper's broadcasts
            // before the next helper runs.
            idle();
        }
        return names;
    }

    /** The actions of the AudioCache broadcasts received since the last call; their intents stay in last. */
    private List<Intent> last = Collections.emptyList();

    private List<String> broadcasts() {
        // Copied, then cleared, so each call returns only what arrived since the previous one.
        last = new ArrayList<>(received);
        received.clear();
        List<String> actions = new ArrayList<>();
        for (Intent intent : last) actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    /** Idles the main looper until a broadcast arrives from a background task. */
    private void awaitBroadcast() throws InterruptedException {
        // Waits at most about five seconds, 500 polls of 10 ms, and does not fail on its own; the
        // assertion after it does.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static AudioCacheMap savedMap(Context context, String fileName) throws Exception {
        // Reads the file on disk into a separate map, so a test checks what was written rather
        // than what is in memory.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.load(context, fileName);
        return map;
    }

    @Test
    public void startCreatesChannelAndRegistersReceivers() {
        start();
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
        assertEquals(app.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // A FileDownloader broadcast sent by hand comes back as an AudioCache DOWNLOADING, showing
        // that START registered the service's receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PKG + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", url("/sounds/start.ogg"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        idle();
        assertEquals(asList("DOWNLOADING"), broadcasts());
    }

    @Test
    public void downloadStoresFileAndSavesMap() throws Exception {
        AudioCacheService service = start();
        // Registering the map first lets selectCache find it, so no AudioCacheLoader appears among
        // the started services.
        AudioCacheService.registerCacheMap("download.cache", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        service.selectCache("download.cache", false);
        String url = url("/sounds/bell.ogg");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        // The service is in the foreground while the download is pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        assertEquals(asList("FileDownloader", "AudioCacheSaver"), runStartedServices());
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts());
        String path = service.getItemPath(url);
        // last.get(1) is the DOWNLOADED broadcast, which carries the downloader's FROM_URI and
        // TO_PATH.
        assertEquals(url, last.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals("sound at /sounds/bell.ogg", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The AUTOPLAY_INTENT PendingIntent is sent once the download is done.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(savedMap(app, "download.cache").isCached(url));

        // A second request for a cached URL returns true and starts no helper; after idling it
        // reports ALREADY_IN_CACHE, and the foreground stays stopped.
        assertTrue(service.downloadFile(url));
        idle();
        assertEquals(asList("ALREADY_IN_CACHE"), broadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() throws Exception {
        AudioCacheService service = start();
        String missing = url("/missing.ogg"), page = url("/page.html");
        service.download(missing, false, false, null);
        service.downloadFile(page);

        assertEquals(asList("FileDownloader", "FileDownloader"), runStartedServices());
        // Each download gives DOWNLOADING, then ERROR, so entries 1 and 3 are the two ERRORs.
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts());
        assertTrue(last.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // This page is refused only because the service passes text/html as an unacceptable type.
        assertTrue(last.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // No file is left behind for the 404.
        assertFalse(new File(service.getItemPath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderStopsOrRefusesToOverwrite() throws Exception {
        AudioCacheService service = start();
        String stopped = url("/sounds/stopped.ogg"), existing = url("/sounds/existing.ogg");
        service.downloadFile(stopped);
        service.downloadFile(existing);

        Intent first = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, first).create();
        // Destroying the downloader before it handles the intent sets its stopped flag, so the
        // first read is discarded and the download cancelled.
        downloader.destroy();
        downloader.get().onHandleIntent(first);

        Intent second = shadowOf(app).getNextStartedService();
        File file = new File(second.getStringExtra(EXTRA + "TO_PATH"));
        // A one-byte file at TO_PATH makes the second downloader refuse, since the service did not
        // ask to overwrite.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        Robolectric.buildService(FileDownloader.class, second).create().get().onHandleIntent(second);
        idle();

        // No AudioCache CANCELLED arrives for the stopped download, though its item's status
        // becomes CANCELLED.
        assertEquals(asList("DOWNLOADING", "DOWNLOADING", "ERROR"), broadcasts());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(stopped).status);
        assertFalse(new File(service.getItemPath(stopped)).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(existing).status);
        assertEquals(1, file.length());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = start();
        String url = url("/sounds/delete.ogg");
        service.downloadFile(url);
        runStartedServices();
        broadcasts();
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The deletion finishes off the main thread, so a single idle may not see it, and
        // awaitBroadcast polls instead.
        awaitBroadcast();
        assertEquals(asList("DELETED"), broadcasts());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Deletion resets the item to READY and clears its flag rather than removing it.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void saveCacheWritesChangedMap() throws Exception {
        AudioCacheService service = start();
        service.setItemStatus("http://sounds/a.ogg", CacheItem.Status.QUEUED);
        Intent save = command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        service.onStartCommand(save, 0, 2);
        // The first save with ONLY_IF_CHANGED writes, since the map has changed.
        assertEquals(asList("AudioCacheSaver"), runStartedServices());
        assertEquals(asList("SAVED"), broadcasts());
        assertEquals(CacheItem.Status.QUEUED, savedMap(app, "save.cache").getItem("http://sounds/a.ogg").status);

        service.onStartCommand(save, 0, 3);
        // The same save with nothing changed starts no helper.
        assertEquals(Collections.emptyList(), runStartedServices());
    }

    @Test
    public void selectCacheLoadsAndMergesSavedMap() throws Exception {
        AudioCacheService service = start();
        service.setItemFlag("http://sounds/saved.ogg", true);
        service.saveCache("load.cache");
        runStartedServices();
        // As in a new process: only the file is left.
        AudioCacheService.registerCacheMap("load.cache", null);
        broadcasts();

        service.selectCache("load.cache", false);
        // Set after selecting but before the loader runs, and it survives the merge with the
        // loaded map.
        service.setItemFlag("http://sounds/meanwhile.ogg", true);
        assertEquals(asList("AudioCacheLoader"), runStartedServices());
        assertEquals(asList("LOADED"), broadcasts());
        assertTrue(service.isCached("http://sounds/saved.ogg"));
        assertTrue(service.isCached("http://sounds/meanwhile.ogg"));

        // LOAD_CACHE reloads the current file, and items set in memory stay.
        service.onStartCommand(command("LOAD_CACHE"), 0, 2);
        assertEquals(asList("AudioCacheLoader"), runStartedServices());
        assertEquals(asList("LOADED"), broadcasts());
        assertTrue(service.isCached("http://sounds/saved.ogg"));
        assertTrue(service.isCached("http://sounds/meanwhile.ogg"));

        service.selectCache("missing.cache", false);
        assertEquals(asList("AudioCacheLoader"), runStartedServices());
        // For a missing file the loader sends FILE_NOT_FOUND, which reaches clients as an
        // AudioCache ERROR.
        assertEquals(asList("ERROR"), broadcasts());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = start();
        AudioCacheService.registerCacheMap("first.cache", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        service.selectCache("first.cache", false);
        String url = url("/sounds/other.ogg");
        service.downloadFile(url);
        AudioCacheService.registerCacheMap("second.cache", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        service.selectCache("second.cache", false);

        // The download finished after the switch, so AudioCacheUpdater records it in first.cache
        // and AudioCacheSaver runs last.
        assertEquals(asList("FileDownloader", "AudioCacheUpdater", "AudioCacheSaver"), runStartedServices());
        assertEquals(asList("DOWNLOADED", "SAVED"), broadcasts());
        assertEquals(url, last.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = savedMap(app, "first.cache");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(new File(first.getItemPath(url)).exists());
        // The newly selected map never gets the item.
        assertFalse(service.hasItem(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientActsOnTheMap() {
        AudioCacheService service = start();
        // onBind returns a ServiceBinder whose getService is the same instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(command("START"))).getService();

        bound.setItemProgressStatus("http://sounds/b.ogg", 40, CacheItem.Status.DOWNLOADING);
        assertEquals(40, service.cacheMap.getItem("http://sounds/b.ogg").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, bound.getItem("http://sounds/b.ogg").status);
        idle();
        // setItemProgressStatus changes the status once, so exactly one STATUS_CHANGE arrives,
        // carrying the status name and the URI as FILE.
        assertEquals(1, statusChanges.size());
        assertEquals("DOWNLOADING", statusChanges.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://sounds/b.ogg", statusChanges.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void eldestItemPastCapacityIsDeleted() throws Exception {
        AudioCacheService service = start();
        File dir = new File(service.getCacheDirectory());
        File eldest = new File(dir, "eldest.ogg"), busy = new File(dir, "busy");
        // busy is a non-empty directory, so File.delete fails when it is evicted.
        assertTrue(new File(busy, "inside").mkdirs());
        Files.write(eldest.toPath(), new byte[]{1});
        service.cacheMap.setItemPath("http://sounds/eldest.ogg", eldest.getPath());
        service.cacheMap.setItemPath("http://sounds/busy", busy.getPath());

        // Two items plus cache size minus one flags make cache size plus one. With size 3 the loop
        // adds 2 and 3, and that fourth item evicts eldest. The flagged items have no paths, so
        // evicting them would delete nothing.
        for (int i = 2; i <= AudioCacheService.getCacheSize(); i++) service.setItemFlag("http://sounds/" + i, true);
        idle();
        assertEquals(asList("DELETED"), broadcasts());
        assertFalse(eldest.exists());
        assertFalse(service.hasItem("http://sounds/eldest.ogg"));

        // This put evicts busy, whose failed delete becomes an ERROR carrying
        // unable_to_delete_file with its path.
        service.setItemFlag("http://sounds/last", true);
        idle();
        assertEquals(asList("ERROR"), broadcasts());
        assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()), last.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
