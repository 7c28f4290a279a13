package com.pelbeza.app.android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.pelbeza.app.android.ff.util.FlushedInputStream;

import java.io.InputStream;
import java.net.URL;

/**
 * Load image (profile) task
 *
 */
public class LoadImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	
	/**
	 * Load image responder
	 *
	 */
	public interface LoadImageResponder {
		
		/**
		 * Notify loading image
		 */
		void loadingImage();
		
		/**
		 * Notify image loaded
		 * @param image
		 */
		void imageLoaded(Bitmap image);
	}
	
	final static String TAG = "image Loader";

	private LoadImageResponder responder;
	private String imageURL;
	
	public LoadImageAsyncTask(LoadImageResponder responder, String imageURL) {
		this.responder = responder;
		this.imageURL = imageURL;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap;
		
		try {
			URL myFileUrl = new URL(imageURL);
			InputStream is = myFileUrl.openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
			is.close();
			
		} catch(Exception e) {
			Log.e(TAG, "Exception in loading image");
			bitmap = null;
		}
		
		// return bitmap
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// notify responder image have been loaded
		responder.imageLoaded(result);
	}
	
	@Override
	protected void onPreExecute() {
		// notify responder image is loading...
		responder.loadingImage();
	}
	
}
