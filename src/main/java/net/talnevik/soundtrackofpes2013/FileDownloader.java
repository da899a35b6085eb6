/*
 * Each download runs on the IntentService worker thread, one at a time. When TO_PATH exists and
 * OVERWRITE is false, nothing is fetched and DOWNLOADED is sent at once. Otherwise the response
 * must have a 2xx code and an acceptable content type before DOWNLOADING is broadcast. The body is
 * then streamed into the .part file and renamed. Every IOException reaches one catch, which
 * removes the .part file and broadcasts ERROR with FROM_URI and ERROR_MESSAGE but no TO_PATH.
 */
package net.talnevik.soundtrackofpes2013;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and broadcasts DOWNLOADING, then DOWNLOADED or ERROR.
 * The file is written beside TO_PATH and moved there once complete, so a failure leaves no
 * partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI");
		String toPath = intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH");
		File file = new File(toPath);
		File partFile = new File(toPath + ".part");
		if(intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.extra.OVERWRITE", false) || !file.exists())
		{
			try
			{
				// A malformed FROM_URI makes new URL throw MalformedURLException, which is an
				// IOException, so it also ends in ERROR.
				HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("net.talnevik.soundtrackofpes2013.extra.ACCEPT_HEADER"));
				try
				{
					int code = connection.getResponseCode();
					// Example: 404 and 304 both fall outside 200 to 299 and end in ERROR.
					if(code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
					String contentType = connection.getContentType();
					ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.talnevik.soundtrackofpes2013.extra.UNACCEPTABLE_MIME_TYPES");
					// Only the media type before any parameters is compared, and the comparison is
					// exact. A header of audio/mpeg; charset=x is checked as audio/mpeg, while
					// AUDIO/MPEG would not match a lowercase entry.
					if(contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
					Intent i = new Intent();
					i.setAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fromUri);
					i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", toPath);
					sendBroadcast(i);
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partFile);
					try
					{
						byte[] buffer = new byte[8192];
						// read returns -1 at the end of the stream, which ends the loop.
						for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
					}
					finally
					{
						out.close();
						in.close();
					}
					if(!partFile.renameTo(file)) throw new IOException("Unable to move " + partFile + " to " + file);
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch(IOException ex)
			{
				partFile.delete();
				Intent i = new Intent();
				i.setAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.ERROR");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fromUri);
				i.putExtra("net.talnevik.soundtrackofpes2013.extra.ERROR_MESSAGE", ex.toString());
				sendBroadcast(i);
				return;
			}
		}
		Intent i = new Intent();
		i.setAction("net.talnevik.soundtrackofpes2013.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.FROM_URI", fromUri);
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.TO_PATH", toPath);
		// AUTOPLAY is passed through unchanged, also when the download was skipped.
		i.putExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", intent.getBooleanExtra("net.talnevik.soundtrackofpes2013.extra.AUTOPLAY", false));
		sendBroadcast(i);
	}
}
