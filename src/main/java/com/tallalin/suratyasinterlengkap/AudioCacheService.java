package com.tallalin.suratyasinterlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A wrapper for {@link AudioCacheMap}.
 * This service is a facade to {@link FileDownloader} and {@link AudioCacheMap}, along with the ancillary services {@link AudioCacheLoader} and {@link AudioCacheSaver}.
 *
 * A cache mapping "downloadable" file names to their local ("cached") copies is used to determine if an already-cached file can be used immediately, or if a new
 * version must be downloaded.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Empty means no cache file has been loaded yet; onDestroy then skips the final save.
     */
    String loadedFilename = "";
    String pendingLoadFilename = "";
    CacheStore cacheMap = new AudioCacheMap();

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String savingFilename;
    private boolean loading;
    private String loadingFilename;
    private CacheListener listener;

    /**
     * Accesses the contained {@link AudioCacheMap}
     *
     * @param fromUri the file's URI
     * @return a {@link CacheItem} with the data for the file specified by fromUri
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        // While cacheMap is null, which is the case after onDestroy, every accessor returns an
        // empty fallback instead of throwing.
        return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * The local path to the audio cache
     *
     * @return the cache directory path, or an empty string if there is no cache
     */
    @Override
    public final String getCacheDirPath() {
        return this.cacheMap != null ? this.cacheMap.getCacheDirPath() : "";
    }

    /**
     * Sets the {@link CacheListener} that is notified of status changes
     *
     * @param listener the new {@link CacheListener}
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the {@link CacheItem} for the file specified by fromUri with a new progress value.
     *
     * @param fromUri the file's URI
     * @param progress the new progress value
     */
    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (this.cacheMap != null) this.cacheMap.setProgress(fromUri, progress);
    }

    /**
     * Updates the {@link CacheItem} for the file specified by fromUri with new progress and status values.
     *
     * @param fromUri the file's URI
     * @param progress the new progress value
     * @param status the new status
     */
    @Override
    public final void setStatusProgress(final String fromUri, final int progress, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) this.cacheMap.setStatusProgress(fromUri, progress, status);
    }

    /**
     * Updates the {@link CacheItem} for the file specified by fromUri with a new status.
     *
     * @param fromUri the file's URI
     * @param status the new status
     */
    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) this.cacheMap.setStatus(fromUri, status);
    }

    /**
     * Updates the {@link CacheItem} for the file specified by fromUri with a new file path.
     *
     * @param fromUri the file's URI
     * @param filePath the new file path
     */
    @Override
    public final void setFilePath(final String fromUri, final String filePath) {
        if (this.cacheMap != null) this.cacheMap.setFilePath(fromUri, filePath);
    }

    /**
     * Updates the {@link CacheItem} for the file specified by fromUri with a new playable flag.
     *
     * @param fromUri the file's URI
     * @param isPlayable the new playable flag
     */
    @Override
    public final void setPlayable(final String fromUri, final boolean isPlayable) {
        if (this.cacheMap != null) this.cacheMap.setPlayable(fromUri, isPlayable);
    }

    /**
     * Enqueues a downloadable audio file for caching and playback
     *
     * @param fromUri the downloadable file's URI
     * @param overwrite whether or not to overwrite it if it already exists
     * @param autoplay whether to start playing the file automatically after it has downloaded, if playable
     * @return true if the download was initiated or the file is already in the cache
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {

        // A null or empty URI is rejected before any lookup in the map.
        if (this.cacheMap == null || fromUri == null || fromUri.length() == 0) return false;

        // Reuse an already cached file, unless it is to be overwritten
        if (!overwrite && this.cacheMap.isCached(fromUri)) {

            final String filePath = this.cacheMap.getFilePath(fromUri);
            final File audioFile = new File(filePath);
            // A map entry whose file has gone from disk is not trusted; execution falls through to
            // a fresh download.
            if (audioFile.exists()) {

                // This fires a STATUS_CHANGE broadcast through the map listener before
                // ALREADY_IN_CACHE is sent.
                this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.ALREADY_IN_CACHE"); // Intent action
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", filePath);
                intent.putExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent); // Do broadcast

                return true; // No download needed
            }
        }

        if (NetworkChecker.isAvailable()) {

            // Mark it
            // Status and path are recorded before the downloader starts, because the receiver
            // drops any broadcast whose URI the map does not contain.
            this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            // Ensure cache directory exists
            final File cacheDir = new File(this.cacheMap.getCacheDirPath());
            cacheDir.mkdirs();

            // Specify a local filepath for the downloaded file
            final String filePath = this.cacheMap.createFilePath(fromUri);
            this.cacheMap.setFilePath(fromUri, filePath);

            // Headers for {@link FileDownloader}
            final String acceptHeader = "audio/*";
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");

            // Create downloader to handle this request
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
            intent.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
            intent.putExtra("com.tallalin.suratyasinterlengkap.extra.ACCEPT_HEADER", acceptHeader);
            intent.putExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.tallalin.suratyasinterlengkap.extra.OVERWRITE", false);
            intent.putStringArrayListExtra("com.tallalin.suratyasinterlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Start downloading
            startService(intent);

            // True means the download was queued, not that it finished; its result arrives later
            // through FileDownloaderReceiver.
            return true;
        }

        // With no network, the item's status and path are left as they were.
        return false; // No download
    }

    /**
     * Deletes a previously downloaded file from the local cache
     *
     * @param fromUri the downloadable file's URI
     * @return true if the item was cached. No guarantee that the delete succeeded.
     */
    public final boolean deleteCache(String fromUri) {

        // A null or empty URI is rejected before any lookup in the map.
        if (this.cacheMap == null || fromUri == null || fromUri.length() == 0) return false;

        if (NetworkChecker.isAvailable()) {

            // Is the file there at all?
            if (this.cacheMap.isCached(fromUri)) {

                // Get the path
                final String path = this.cacheMap.getFilePath(fromUri);
                // An empty stored path leaves the map unchanged.
                if (path != null && path.length() > 0) {

                    // That file exists, right?
                    final File file = new File(path);
                    if (file.exists()) {

                        // Attempt deletion
                        final FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {

                                if (success) {

                                    // Update the cache
                                    cacheMap.setPlayable(fromUri, false);
                                    // After a delete, the status goes back to READY and the item
                                    // is marked not playable. The playable flag, not the status,
                                    // tells a deleted item apart from one that is still cached.
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                    // Done
                                    Intent intent = new Intent();
                                    intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.DELETED"); // Intent action
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", path);
                                    sendBroadcast(intent); // Do broadcast

                                } else {

                                    // The failure message includes the local path, while the FILE
                                    // extra carries the remote URI.
                                    final String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();
                                    intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.ERROR"); // Intent action
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.tallalin.suratyasinterlengkap.extra.ERROR_MESSAGE", errorMsg);
                                    intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILE", fromUri);
                                    sendBroadcast(intent); // Do broadcast
                                }
                            }

                        };
                        final FileDeleteTask task = new FileDeleteTask(callback);
                        // Deletion runs asynchronously; the map and the broadcasts are updated
                        // only in onDeleteFinished.
                        task.execute(path);

                        // If the file does not exist, just mark it as not playable
                    } else {

                        // The file is already gone, so the map is brought into line with the disk
                        // and no DELETED broadcast is sent.
                        this.cacheMap.setPlayable(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                // Returns true as soon as the item counts as cached, even when the path is empty,
                // and before the asynchronous delete has reported back.
                return true;
            }
        }

        // Unable to delete
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a direct reference to this service through the binder.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {

        // (Re)create the cache, if required
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) this.cacheMap = new AudioCacheMap();
        // Every status change is both broadcast and passed to the optional listener set through
        // setListener.
        this.cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus) {
                broadcastStatus(fromUri, newStatus);
                if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(fromUri, newStatus);
            }
        });

        // Create the {@link FileDownloader} broadcast receiver
        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT); // Filter
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter); // Register it
            }
        }

        // Create the {@link AudioCacheSaver} broadcast receiver
        if (this.saverReceiver == null) {
            final IntentFilter cacheSaverFilter = new IntentFilter("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT); // Filter
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, cacheSaverFilter); // Register it
                this.saving = false;
                this.savingFilename = "";
            }
        }

        // Create the {@link AudioCacheLoader} broadcast receiver
        if (this.loaderReceiver == null) {
            final IntentFilter cacheLoaderFilter = new IntentFilter("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT); // Filter
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, cacheLoaderFilter); // Register it
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this app only
     *
     * @param receiver the receiver
     * @param filter the intent filter
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED only exists from Android 13 (API 33). With it, broadcasts from
        // other apps cannot reach these receivers. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister broadcast receivers
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // The saving name is reset before the final save so that an earlier save of the same
            // file cannot block it through the duplicate check.
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }

        // Must run before cacheMap is cleared, since saveCache skips a null map. If no cache was
        // ever loaded, loadedFilename is still empty and no save starts. The saver receiver is
        // already unregistered, so this service never hears whether this save finished.
        saveCache(this.loadedFilename); // Save cache
        if (this.cacheMap != null) this.cacheMap.setListener(null);
        this.cacheMap = null; // Release the cache
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        final String action = intent.getAction(); // Get action

        // Start
        if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.START")) {
            // Nothing to do

        // Save the {@link AudioCacheMap} to a file in the app's internal storage
        } else if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
            // Without an extra, the default file name is used, so SAVE_CACHE and LOAD_CACHE refer
            // to the same file.
            if (filename == null || filename.length() == 0) filename = "com.tallalin.suratyasinterlengkap_cache.dat";
            saveCache(filename);

        // Load the {@link AudioCacheMap} from a file in the app's internal storage
        } else if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.tallalin.suratyasinterlengkap_cache.dat";
            loadCache(filename);

        // Set item: nothing to do
        } else if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.SET_ITEM")) {


        // Download a file
        } else if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.DOWNLOAD")) {

            final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.tallalin.suratyasinterlengkap.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);

        // Delete a file
        } else if (action.equals("com.tallalin.suratyasinterlengkap.AudioCache.action.DELETE")) {

            final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // After the process is killed, the service is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts a status change
     * @param fromUri the remote file's URI
     * @param status the new status
     */
    final void broadcastStatus(final String fromUri, final CacheItem.CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.STATUS_CHANGE"); // Intent action
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers must turn it back with
        // CacheStatus.valueOf. Renaming a constant changes the broadcast.
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.STATUS", status.name());
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILE", fromUri);
        sendBroadcast(intent); // Do broadcast
    }

    /**
     * Broadcasts a generic cache error
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.ERROR"); // Intent action
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to any file.
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILE", "");
        sendBroadcast(intent); // Do broadcast
    }

    /**
     * Broadcasts that a cache load or save was cancelled
     * @param filename the cache filename
     */
    final void broadcastCancelled(final String filename) {

        Intent intent = new Intent();
        intent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.CANCELLED"); // Intent action
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);
        sendBroadcast(intent); // Do broadcast
    }

    /**
     * Checks whether the cache holds an item for the file specified by fromUri.
     * @param fromUri {@inheritDoc}
     * @return true if contained
     */
    @Override
    public final boolean containsItem(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.containsItem(fromUri) : false;
    }

    /**
     * {@inheritDoc}
     * @param fromUri {@inheritDoc}
     * @return true if cached
     */
    @Override
    public final boolean isCached(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.isCached(fromUri) : false;
    }

    /**
     * {@inheritDoc}
     * @param fromUri {@inheritDoc}
     * @return a {@link CacheItem.CacheStatus} value
     */
    @Override
    public final CacheItem.CacheStatus getStatus(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * {@inheritDoc}
     * @param fromUri {@inheritDoc}
     * @return the stored (local) file path
     */
    @Override
    public final String getFilePath(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * {@inheritDoc}
     * @param fromUri {@inheritDoc}
     * @return the stored file name
     */
    @Override
    public final String getFileName(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getFileName(fromUri) : "";
    }

    /**
     * {@inheritDoc}
     * @param fromUri {@inheritDoc}
     * @return the local storage file path
     */
    @Override
    public final String createFilePath(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.createFilePath(fromUri) : "";
    }

    /**
     * Save the {@link AudioCacheMap} to a file in the app's internal storage
     *
     * @param filename the internal storage filename
     */
    final void saveCache(String filename) {

        // Valid filename?
        if (filename == null || filename.length() == 0) return;

        // Skip if there is no cache or this file is already being saved
        if (this.cacheMap == null || filename.equals(this.savingFilename)) return;

        // Start service intent
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cacheMap to be an AudioCacheMap; any other CacheStore would throw a
        // ClassCastException here.
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.AUDIO_CACHE", (AudioCacheMap) this.cacheMap);
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);
        this.saving = true;
        this.savingFilename = filename;
        startService(intent); // Start the save
    }

    /**
     * Load the {@link AudioCacheMap} from a file in the app's internal storage
     *
     * @param filename the internal storage filename
     */
    final void loadCache(String filename) {

        // Valid filename?
        if (filename == null || filename.length() == 0) return;

        // Skip if there is no cache or this file is already being loaded
        if (this.cacheMap == null || filename.equals(this.loadingFilename)) return;

        // Start service intent
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);
        this.loading = true;
        this.loadingFilename = filename;
        startService(intent); // Start the load

        // Cleanup
        if (filename.equals(this.pendingLoadFilename)) this.pendingLoadFilename = "";
    }

    /**
     * Receives all {@link com.tallalin.suratyasinterlengkap.FileDownloader} broadcasts and updates the internal
     * {@link AudioCacheMap} accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intent action
            final String action = intent.getAction();

            // Download in progress
            if ("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // The file's URI
                final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
                // Registered receivers run on the main thread. URIs that startDownload never
                // recorded are ignored, so no entry is created here.
                if (fromUri == null || fromUri.length() == 0 || cacheMap.containsItem(fromUri) == false) return; // Should not happen

                // The downloaded file's storage path
                final String toPath = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH");

                // Update the cache
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                // Do broadcast
                Intent wrapBroadcastIntent = new Intent();
                wrapBroadcastIntent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.DOWNLOADING"); // Intent action
                wrapBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
                wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", toPath);
                sendBroadcast(wrapBroadcastIntent);
            }

            // Download completed
            if ("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // The file's URI
                final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || cacheMap.containsItem(fromUri) == false) return; // Should not happen

                // The downloaded file's storage path
                final String toPath = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH");

                // Update the cache
                cacheMap.setPlayable(fromUri, true); // Playability first
                // Playability is set before the status because the status change is what notifies
                // listeners; anyone reacting to DOWNLOADED then reads an item already marked
                // playable.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                // Autoplay?
                final boolean autoplay = intent.getBooleanExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", false);

                // Do broadcast
                Intent wrapBroadcastIntent = new Intent();
                wrapBroadcastIntent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.DOWNLOADED"); // Intent action
                wrapBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI", fromUri);
                wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.TO_PATH", toPath);
                wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.AUTOPLAY", autoplay);
                sendBroadcast(wrapBroadcastIntent);

            // Download cancelled
            } else if ("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // The file's URI
                final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || cacheMap.containsItem(fromUri) == false) return; // Should not happen

                // Update the cache
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

            // Download error
            } else if ("com.tallalin.suratyasinterlengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                // The file's URI
                final String fromUri = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || cacheMap.containsItem(fromUri) == false) return; // Should not happen

                // Update the cache
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                // Extract the error message, if present
                final String errorMsg = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {

                    // Wrap that in an known broadcast
                    Intent wrapBroadcastIntent = new Intent();
                    wrapBroadcastIntent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.ERROR"); // Intent action
                    wrapBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.ERROR_MESSAGE", errorMsg);
                    wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILE", fromUri);
                    sendBroadcast(wrapBroadcastIntent); // Do broadcast

                    // Unknown error
                } else {
                    // With no message, a generic error is sent whose FILE extra is empty.
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles the {@link AudioCacheSaver}'s broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intent action
            final String action = intent.getAction();

            // Cache saved
            if ("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                // Replies for any name other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFilename)) {

                    // Wrap the message
                    Intent wrapBroadcastIntent = new Intent();
                    wrapBroadcastIntent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.SAVED"); // Intent action
                    wrapBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);
                    sendBroadcast(wrapBroadcastIntent); // Do broadcast

                    saving = false;
                    savingFilename = "";

                    // Process any pending logical next step
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {

                        // Load the new cache file
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            // Cache save cancelled
            } else if ("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Wrap the message
                    broadcastCancelled(filename); // Cache service cancelled broadcast

                    saving = false;
                    savingFilename = "";

                    // Process any pending logical next step
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {

                        // Load the new cache file
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            // Cache save error
            } else if ("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Wrap the message
                    broadcastError(); // Cache service error broadcast

                    saving = false;
                    savingFilename = "";

                    // Process any pending logical next step
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {

                        // Load the new cache file
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Refresh the internal cache from the {@link AudioCacheLoader}'s broadcast
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intent action
            final String action = intent.getAction();

            // Cache loaded
            if ("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                // Replies for any name other than the one being loaded are ignored, so a stale
                // load cannot replace the current map.
                if (filename != null && filename.equals(loadingFilename)) {

                    // Update the internal cache
                    loadedFilename = filename;
                    // The loaded map replaces the previous one, so the name it came from is
                    // recorded first; onDestroy later saves back to that same file.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.tallalin.suratyasinterlengkap.extra.AUDIO_CACHE");
                    // The loaded file has arrived, so a queued load of the same name is no longer
                    // needed.
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

                    // The new map carries no listener from this service, so status forwarding is
                    // attached again here; without it, status changes on the loaded map would
                    // produce no STATUS_CHANGE broadcast and would not reach the listener.
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus) {

                            broadcastStatus(fromUri, newStatus);
                            if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(fromUri, newStatus);
                        }
                    });

                    // Wrap the message
                    Intent wrapBroadcastIntent = new Intent();
                    wrapBroadcastIntent.setAction("com.tallalin.suratyasinterlengkap.AudioCache.broadcast.LOADED"); // Intent action
                    wrapBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    wrapBroadcastIntent.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);
                    sendBroadcast(wrapBroadcastIntent); // Do broadcast

                    loading = false;
                    loadingFilename = "";
                }

                // Cache load cancelled
            } else if ("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    // Wrap the message
                    broadcastCancelled(filename); // Cache service cancelled broadcast

                    loading = false;
                    loadingFilename = "";
                }

                // Cache load error
            } else if ("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Check
                final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    // Wrap the message
                    broadcastError(); // Cache service error broadcast

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
