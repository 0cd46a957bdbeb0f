/*
 * Persists the AudioCacheMap from the AUDIO_CACHE extra: it is written into a Parcel and the
 * marshalled bytes go into a private app file named by FILENAME, in the layout AudioCacheLoader
 * reads. Runs on the IntentService worker thread and always answers with a broadcast carrying
 * FILENAME: SAVED, or ERROR when anything throws.
 */
package com.tallalin.suratyasinterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an {@link AudioCacheMap}, as its Parcel, to a file in the app's internal storage, off the main thread
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String filename = intent.getStringExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME");
        final AudioCacheMap cacheMap = intent.getParcelableExtra("com.tallalin.suratyasinterlengkap.extra.AUDIO_CACHE");

        Intent broadcast = new Intent();
        broadcast.setAction("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.SAVED"); // Intent action
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tallalin.suratyasinterlengkap.extra.FILENAME", filename);

        final Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier file of that name. A missing map makes writeToParcel
        // throw NullPointerException, which the catch turns into ERROR.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cacheMap.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.tallalin.suratyasinterlengkap.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcast); // Do broadcast
    }
}
