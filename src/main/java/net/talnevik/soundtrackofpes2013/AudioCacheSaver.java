/*
 * Persists an AudioCacheMap in three steps: writeToParcel fills a Parcel, marshall turns it into
 * raw bytes, and the bytes go to the private file. AudioCacheLoader reverses these steps. The
 * action starts as SAVED and only the catch switches it to ERROR, so exactly one broadcast follows
 * either way.
 */
package net.talnevik.soundtrackofpes2013;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app's private file named by FILENAME
 * and broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME");
		// A missing AUDIO_CACHE extra gives null here. The NullPointerException from writeToParcel
		// is then caught as a RuntimeException and ends in ERROR.
		AudioCacheMap cache = intent.getParcelableExtra("net.talnevik.soundtrackofpes2013.extra.AUDIO_CACHE");
		String action = "net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try
		{
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException | RuntimeException ex)
		{
			ex.printStackTrace();
			action = "net.talnevik.soundtrackofpes2013.AudioCacheSaver.broadcast.ERROR";
		}
		finally
		{
			parcel.recycle();
		}
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
