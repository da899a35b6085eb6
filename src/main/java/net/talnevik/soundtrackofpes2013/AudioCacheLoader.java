/*
 * Restores an AudioCacheMap saved by AudioCacheSaver on the IntentService worker thread. The whole
 * file is read into a byte array, loaded into a Parcel and handed to AudioCacheMap.CREATOR. The
 * reply intent gets FILENAME up front, so both the LOADED and the ERROR broadcast carry it.
 */
package net.talnevik.soundtrackofpes2013;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME when the file is
 * missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME");
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FILENAME", fileName);
		Parcel parcel = Parcel.obtain();
		try
		{
			DataInputStream in = new DataInputStream(openFileInput(fileName));
			// The array is sized from the file's length on disk, so readFully fetches everything
			// in one call. A file that is shorter than that length ends in EOFException and ERROR.
			byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
			try
			{
				in.readFully(data);
			}
			finally
			{
				in.close();
			}
			parcel.unmarshall(data, 0, data.length);
			// Reading must start from the first byte, so the position is reset after unmarshall.
			parcel.setDataPosition(0);
			i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			i.setAction("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.LOADED");
		}
		catch(IOException | RuntimeException ex)
		{
			// This also catches a parcel that does not decode, such as a status name that valueOf
			// rejects.
			ex.printStackTrace();
			i.setAction("net.talnevik.soundtrackofpes2013.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		sendBroadcast(i);
	}
}
