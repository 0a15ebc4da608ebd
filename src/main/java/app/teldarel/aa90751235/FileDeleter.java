/*
 * AudioCacheMap uses it to remove an evicted entry's file. doInBackground deletes each path off
 * the main thread, and onPostExecute hands the outcome to the callback on the main thread.
 */
package app.teldarel.aa90751235;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleter extends AsyncTask <String, Void, Boolean> {

	public interface DeleteCallback {
		void onDelete(boolean succeeded);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean succeeded = true;
		for(String path : paths) {
			File file = new File(path);
			// A file already gone counts as deleted; only a file that survives a failed delete
			// makes the result false, and an empty path list gives true.
			if( ! file.delete() && file.exists()) {
				succeeded = false;
			}
		}
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		if(callback != null) {
			callback.onDelete(succeeded);
		}
	}
}
