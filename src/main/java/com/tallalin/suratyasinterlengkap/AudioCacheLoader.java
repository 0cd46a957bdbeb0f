/*
 * Restores an AudioCacheMap from a file in the app's private storage on the IntentService worker
 * thread, then reports back by broadcast. The file's bytes are unmarshalled into a Parcel and read
 * by AudioCacheMap.CREATOR, the reverse of AudioCacheSaver. The broadcast always carries FILENAME.
 * On success it becomes LOADED with the map as AUDIO_CACHE; after an IOException or
 * RuntimeException it stays ERROR.
 */
package com.tallalin.suratyasinterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} back from a file that {@link AudioCacheSaver} wrote, off the main thread
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");

        Intent broadcast = new Intent();
        broadcast.setAction("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.ERROR"); // Intent action
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);

        final Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // The buffer is sized from the file's length on disk, so readFully fills it exactly; a
            // missing file fails earlier, at openFileInput.
            final byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so rewinding to 0 is needed for
            // createFromParcel to start at the item count.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.tallalin.suratyasinterlengkap.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("com.tallalin.suratyasinterlengkap.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // A missing or broken file: the ERROR broadcast stands
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcast); // Do broadcast
    }
}
