/*
 * Deletes the file at the first path given to execute on a background thread, then hands
 * File.delete's result to the callback on the main thread.
 */
package net.talnevik.soundtrackofpes2013;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean result);
	}
	
	private final Callback callback;
	
	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used, and any further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
