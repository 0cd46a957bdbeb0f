/*
 * Exercises AudioCacheService under Robolectric, starting a fresh instance per test and feeding it
 * more intents through the same ServiceController. Robolectric only records the services started
 * and the broadcasts sent, so runStarted runs each worker service with its recorded intent, and
 * await polls the recorded broadcasts. A loopback HttpServer answers from the served map, and
 * java.io.tmpdir points at a per-test folder, so cache files land there.
 */
package com.tallalin.suratyasinterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives {@link AudioCacheService} through the intents that Android hands it, and runs each service
 * that it starts with the very intent it started it with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name starts with this; the helpers add it, so tests can use short
     * names such as "DOWNLOAD" or "FROM_URI".
     */
    private static final String PREFIX = "com.tallalin.suratyasinterlengkap.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Its Robolectric shadow records started services and sent broadcasts, which the helpers read
     * and clear.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    /** Served path to its content type and body; any other path is a 404 */
    private final Map<String, String[]> served = new HashMap<>();
    private HttpServer server;
    /**
     * Kept so that send can deliver more intents to the same service instance and a test can
     * destroy it.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * The temporary folder is redirected before the service starts, and the server runs before any
     * URL is built from its port.
     */
    @Before
    public void setUp() throws Exception {
        // Android points the temporary folder, and so the audio cache, at the app's cache directory
        System.setProperty("java.io.tmpdir", this.folder.newFolder().getPath());
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; only the path part of the request URI is looked up, so a
        // query string is ignored.
        this.server.createContext("/", exchange -> {
            final String[] reply = this.served.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                // Length -1 sends no body; FileDownloader's status check turns this reply into
                // ERROR, which the missing-file case relies on.
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
                // Set as given, so a type with parameters such as "text/html; charset=utf-8"
                // reaches the downloader unchanged.
                exchange.getResponseHeaders().set("Content-Type", reply[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        this.server.start();
        this.service = start();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
        System.setProperty("java.io.tmpdir", this.tmpdir);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** Creates a new service with the START intent */
    private AudioCacheService start() {
        this.controller = Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"));
        return this.controller.create().startCommand(0, 1).get();
    }

    /** Hands the current service an intent with the given action and string or boolean extras */
    private void send(final String action, final Object... extras) {
        // For example, send("DELETE", "FROM_URI", uri) sends action PREFIX +
        // "AudioCache.action.DELETE" with extra PREFIX + "extra.FROM_URI" set to uri.
        final Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // Extras come as name, value pairs. A Boolean value is put as a boolean; anything else is
        // cast to String, so any other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra(PREFIX + "extra." + extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra(PREFIX + "extra." + extras[i], (String) extras[i + 1]);
        }
        // Cleared before delivery, so later checks see only the broadcasts this intent caused.
        shadowOf(this.app).clearBroadcastIntents();
        this.controller.withIntent(intent).startCommand(0, 2);
    }

    /** Starts the service that the service under test started last, with that intent, as Android would */
    private Intent runStarted(final Class<? extends Service> serviceClass) {
        // Takes the oldest recorded start intent, or null when none is left, which the tests use
        // to prove that nothing was started.
        final Intent intent = shadowOf(this.app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // A new instance receives the exact intent the service under test sent, extras included,
        // and handles it at once.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Waits, a bounded time, for a broadcast with the given action */
    private Intent await(final String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Idling runs work posted to the main thread, such as receiver callbacks and AsyncTask
            // results, which may send further broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(this.app).getBroadcastIntents()) {
                if ((PREFIX + action).equals(sent.getAction())) return sent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No broadcast " + action);
    }

    private List<String> broadcastActions() {
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(this.app).getBroadcastIntents()) actions.add(sent.getAction().replace(PREFIX, ""));
        return actions;
    }

    /**
     * Requests a download with AUTOPLAY true, runs the FileDownloader the service must have
     * started, and waits for the named result broadcast.
     */
    private Intent download(final String uri, final boolean overwrite, final String result) throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", uri, "OVERWRITE", overwrite, "AUTOPLAY", true);
        runStarted(FileDownloader.class);
        return await(result);
    }

    private static String extra(final Intent intent, final String name) {
        return intent.getStringExtra(PREFIX + "extra." + name);
    }

    /**
     * Puts a real file on disk and records it in the service's map the way a finished download
     * would, with no network involved.
     */
    private String cachedFile(final String uri, final String content) throws Exception {
        final File file = this.folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        this.service.setFilePath(uri, file.getPath());
        this.service.setPlayable(uri, true);
        this.service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        return file.getPath();
    }

    /**
     * A bound client gets the same instance back, and one setStatus both calls the listener and
     * broadcasts STATUS_CHANGE with STATUS and FILE.
     */
    @Test
    public void startedAndBoundServicePassesStatusChangesOn() {
        // onBind is expected to return a LocalBinder; the cast to its generic type cannot be
        // checked at run time.
        @SuppressWarnings("unchecked")
        final AudioCacheService bound = ((LocalBinder<AudioCacheService>) this.service.onBind(new Intent(this.app, AudioCacheService.class))).getService();
        final List<String> heard = new ArrayList<>();
        bound.setListener((fromUri, newStatus) -> heard.add(fromUri + " " + newStatus));

        shadowOf(this.app).clearBroadcastIntents();
        bound.setStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);

        assertEquals(List.of("http://host/a.mp3 QUEUED"), heard);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE"), broadcastActions());
        final Intent change = shadowOf(this.app).getBroadcastIntents().get(0);
        assertEquals("QUEUED", extra(change, "STATUS"));
        assertEquals("http://host/a.mp3", extra(change, "FILE"));
        assertEquals(CacheItem.CacheStatus.QUEUED, bound.getStatus("http://host/a.mp3"));
    }

    /**
     * Each file is fetched in turn. The service must broadcast DOWNLOADING, name the file after
     * the URI's last segment in the cache directory, store the served bytes, and mark the item
     * cached and DOWNLOADED.
     */
    @Test
    public void downloadFetchesFilesIntoTheCache() throws Exception {
        this.served.put("/one.mp3", new String[] {"audio/mpeg", "first file"});
        this.served.put("/two.mp3", new String[] {"audio/mpeg", "second file"});

        for (String name : new String[] {"one", "two"}) {
            final String uri = url("/" + name + ".mp3");
            final Intent downloaded = download(uri, false, "AudioCache.broadcast.DOWNLOADED");

            assertTrue(broadcastActions().contains("AudioCache.broadcast.DOWNLOADING"));
            assertEquals(uri, extra(downloaded, "FROM_URI"));
            assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            final File file = new File(extra(downloaded, "TO_PATH"));
            assertEquals(new File(this.service.getCacheDirPath(), name + ".mp3"), file);
            assertArrayEquals(this.served.get("/" + name + ".mp3")[1].getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            assertTrue(this.service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getStatus(uri));
        }
    }

    @Test
    public void downloadReusesOverwritesAndReportsErrors() throws Exception {
        final String uri = url("/again.mp3");
        this.served.put("/again.mp3", new String[] {"audio/mpeg", "old"});
        download(uri, false, "AudioCache.broadcast.DOWNLOADED");

        // Cached: no new download
        send("DOWNLOAD", "FROM_URI", uri);
        // With no OVERWRITE extra and a cached item, the service only sets READY and reports
        // ALREADY_IN_CACHE, in that order.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE"), broadcastActions());
        assertNull(shadowOf(this.app).getNextStartedService());
        assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus(uri));

        // Overwrite downloads again
        this.served.put("/again.mp3", new String[] {"audio/mpeg", "new"});
        download(uri, true, "AudioCache.broadcast.DOWNLOADED");
        assertEquals("new", new String(Files.readAllBytes(new File(this.service.getFilePath(uri)).toPath()), StandardCharsets.UTF_8));

        // An HTML reply and a missing file are errors that leave no file
        this.served.put("/page.mp3", new String[] {"text/html; charset=utf-8", "<html></html>"});
        // The HTML reply is expected to be refused by its type and the missing path by its 404.
        // Both must end as ERROR with a message and no file at the item's path.
        for (String failing : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            final Intent error = download(failing, false, "AudioCache.broadcast.ERROR");
            assertEquals(failing, extra(error, "FILE"));
            assertFalse(extra(error, "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, this.service.getStatus(failing));
            assertFalse(new File(this.service.getFilePath(failing)).exists());
        }

        // An empty URI starts nothing
        send("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(this.app).getNextStartedService());
        assertFalse(this.service.containsItem(""));
    }

    /**
     * Each delete must broadcast DELETED with the URI and old path, remove the file, clear the
     * playable flag and leave the status READY.
     */
    @Test
    public void deleteRemovesCachedFiles() throws Exception {
        for (String uri : new String[] {"http://host/one.mp3", "http://host/two.mp3"}) {
            final String path = cachedFile(uri, uri);
            send("DELETE", "FROM_URI", uri);
            final Intent deleted = await("AudioCache.broadcast.DELETED");

            assertEquals(uri, extra(deleted, "FROM_URI"));
            assertEquals(path, extra(deleted, "TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(this.service.isCached(uri));
            assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus(uri));
        }
    }

    /**
     * Deleting must follow what the disk allows. A failed delete keeps the item cached and reports
     * ERROR, and a file already gone updates only the map.
     */
    @Test
    public void deleteReportsFailuresAndFollowsTheDisk() throws Exception {
        // A non-empty folder cannot be deleted
        final String uri = "http://host/folder.mp3";
        final File undeletable = this.folder.newFolder();
        new File(undeletable, "inside").createNewFile();
        this.service.setFilePath(uri, undeletable.getPath());
        this.service.setPlayable(uri, true);
        send("DELETE", "FROM_URI", uri);
        final Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(this.app.getString(R.string.unable_to_delete_file, undeletable.getPath()), extra(error, "ERROR_MESSAGE"));
        assertEquals(uri, extra(error, "FILE"));
        assertTrue(this.service.isCached(uri));

        // A file already gone only updates the map
        final String gone = "http://host/gone.mp3";
        new File(cachedFile(gone, "gone")).delete();
        send("DELETE", "FROM_URI", gone);
        assertFalse(this.service.isCached(gone));
        assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus(gone));
        // Only the status change is broadcast, with no DELETED, when there was no file to remove.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE"), broadcastActions());

        // Unknown and empty URIs change nothing
        send("DELETE", "FROM_URI", "http://host/unknown.mp3");
        send("DELETE", "FROM_URI", "");
        assertEquals(List.of(), broadcastActions());
        assertFalse(this.service.containsItem("http://host/unknown.mp3"));
    }

    /**
     * The cache must survive a save and a load into a new service, keep notifying a listener
     * afterwards, and be saved back under the loaded file name when the service is destroyed.
     */
    @Test
    public void savedCacheLoadsIntoANewServiceAndIsSavedBackOnStop() throws Exception {
        // Two items with different progress, status, path and playable values, so the round trip
        // checks every field.
        this.service.setStatusProgress("http://host/one.mp3", 100, CacheItem.CacheStatus.DOWNLOADED);
        this.service.setFilePath("http://host/one.mp3", "/cache/one.mp3");
        this.service.setPlayable("http://host/one.mp3", true);
        this.service.setStatus("http://host/two.mp3", CacheItem.CacheStatus.ERROR);
        this.service.setFilePath("http://host/two.mp3", "/cache/two.mp3");

        send("SAVE_CACHE", "FILENAME", "test.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals("test.dat", extra(await("AudioCache.broadcast.SAVED"), "FILENAME"));

        final AudioCacheService first = this.service;
        // A new service starts with an empty map, so equal values after LOAD_CACHE can only come
        // from the file.
        this.service = start();
        send("LOAD_CACHE", "FILENAME", "test.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("test.dat", extra(await("AudioCache.broadcast.LOADED"), "FILENAME"));
        for (String uri : new String[] {"http://host/one.mp3", "http://host/two.mp3"}) {
            assertEquals(first.getStatus(uri), this.service.getStatus(uri));
            assertEquals(first.getFilePath(uri), this.service.getFilePath(uri));
            assertEquals(first.isCached(uri), this.service.isCached(uri));
            assertEquals(first.getItem(uri).getProgress(), this.service.getItem(uri).getProgress());
        }

        final List<String> heard = new ArrayList<>();
        this.service.setListener((fromUri, newStatus) -> heard.add(fromUri + " " + newStatus));
        shadowOf(this.app).clearBroadcastIntents();
        this.service.setStatus("http://host/two.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(List.of("http://host/two.mp3 QUEUED"), heard);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE"), broadcastActions());

        // Stopping saves back to the loaded file
        this.controller.destroy();
        runStarted(AudioCacheSaver.class);
        await("AudioCacheSaver.broadcast.SAVED");
        this.service = start();
        send("LOAD_CACHE", "FILENAME", "test.dat");
        runStarted(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        // QUEUED was set only after the load, so it can only come from the save on destroy.
        assertEquals(CacheItem.CacheStatus.QUEUED, this.service.getStatus("http://host/two.mp3"));
    }

    /**
     * A failed load must leave the current map untouched, and SAVE_CACHE and LOAD_CACHE without
     * FILENAME must both use the same default name.
     */
    @Test
    public void loadOfAMissingFileFailsAndNoNameMeansTheDefault() throws Exception {
        this.service.setStatus("http://host/kept.mp3", CacheItem.CacheStatus.READY);
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        runStarted(AudioCacheLoader.class);
        await("AudioCache.broadcast.ERROR");
        assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus("http://host/kept.mp3"));

        send("SAVE_CACHE");
        assertEquals("com.tallalin.suratyasinterlengkap_cache.dat", extra(runStarted(AudioCacheSaver.class), "FILENAME"));
        await("AudioCache.broadcast.SAVED");
        this.service = start();
        send("LOAD_CACHE");
        runStarted(AudioCacheLoader.class);
        assertEquals("com.tallalin.suratyasinterlengkap_cache.dat", extra(await("AudioCache.broadcast.LOADED"), "FILENAME"));
        assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus("http://host/kept.mp3"));
    }
}
