/*
 * Receives the Bitmap from DownLoadImage, which is null on failure.
 */
package tareas;

import android.graphics.Bitmap;

public interface ResultListener {

	public void onResultsSucceeded(Bitmap result);


}
