/*
 * Downloads an image on a background thread, saves its bytes to a file in the configured folder on
 * external storage, and decodes a Bitmap for the listener given to setOnResultsListener.
 * doInBackground fetches the URL twice. The HttpClient response body is decoded into the bitmap,
 * and the HttpURLConnection body is written to the file. onPostExecute passes the result to the
 * listener, and that result is null after a failure or a non-200 status.
 */
package tareas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.sms.library.clsLog;
import com.sms.trackinglite.configData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownLoadImage extends AsyncTask<String, Void, Bitmap> {

	String nameFile;
	String nameFolderSMS;
	StringWriter errors = new StringWriter();
	clsLog Log=new clsLog();
	ResultListener listener;
	private Context context;

	public DownLoadImage(Context context) {
		this.context = context;
	}


	public void setOnResultsListener(ResultListener listener){
		this.listener=listener;
	}
	

	@Override
	protected Bitmap doInBackground(String... URL) {

        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpGet getReq = new HttpGet(URL[0]);

		String imageURL = URL[0];
		String nombreImagen= URL[1];
		
		Bitmap bitmap = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection connection = null;

        HttpResponse resp = null;

		try {

			configData data=new configData(context);
			nameFile=data.getNameLog();
			nameFolderSMS=data.getNameFolderSMS();

            // This response is requested first, but its entity is read only after the file copy
            // below has finished.
            resp = httpclient.execute(getReq);

			/* open a url connection */
			URL url = new URL(imageURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			
			/* Check for successful response code,
			 * 200 means response OK */
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				/* getting inputstream information */
				inputStream = connection.getInputStream();
				try {
					// The folder name is concatenated directly onto the storage path, so it must
					// start and end with a separator for the file to land inside it. The result of
					// mkdirs is not checked.
					new File(Environment.getExternalStorageDirectory().getPath()+nameFolderSMS).mkdirs();

					outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+nameFolderSMS+ nombreImagen);
					// Copies in 4096-byte chunks until read returns -1. A cancellation seen
					// between chunks closes the input and returns null, leaving a partial file.
					byte[] buffer = new byte[4096];
					int byteRead=-1;
					while ((byteRead = inputStream.read(buffer)) != -1) {
						if (isCancelled()) {
							inputStream.close();
							return null;
						}
						outputStream.write(buffer, 0, byteRead);
					}
					// decode the bitmap from the HTTP client's response
                    final HttpEntity entity = resp.getEntity();
                    InputStream instream = null;
                    if (entity != null) {
                        try {
                            instream = entity.getContent();
                            bitmap = BitmapFactory.decodeStream(instream);
                        } finally {
                            if (instream != null) {
                                instream.close();
                            }
                            entity.consumeContent();
                        }
                    }else{
                        bitmap=null;
                    }
				}catch(Exception e){
					bitmap=null;
					e.printStackTrace(new PrintWriter(errors));
					Log.appendLog(errors.toString(),nameFile);
				}
			}
		}catch(Exception e){
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(),nameFile);
		} finally{
			try {
				if(outputStream!=null){
					outputStream.close();
				}
				if(inputStream!=null){
					inputStream.close();
				}

			}catch(IOException e) {
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(),nameFile);
            }

			if(connection!=null){
				connection.disconnect();
			}
		}
		return bitmap;
	}


    protected void onPreExecute() {
        super.onPreExecute();
    }


	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread and calls the listener unconditionally, so the listener must be
		// set before execute.
		listener.onResultsSucceeded(result);

	}

}
