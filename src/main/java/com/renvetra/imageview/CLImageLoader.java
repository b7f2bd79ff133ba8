/*
 * Loads one bitmap for a URL on a background thread, reading the file cache when the caller allows
 * it and downloading over HttpURLConnection otherwise. The result reaches the callback on the main
 * thread, and onPostExecute saves it to the shared cache whenever _fetchedFromURL is set. An
 * AsyncTask runs only once, so each load needs a new loader.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CLImageLoader extends AsyncTask<String, Void, Bitmap> {
	// Interface
	public static interface CLImageLoaderCallback {
		public void onImageDidLoad(Bitmap image, CLImageLoader loader);
		public void onImageDidFailLoad(String reason, CLImageLoader loader);
	}
	
	private CLImageLoaderCallback _callback = null;
	/**
	 * Public so a callback can tell whether this loader's URL is still the one its view is
	 * showing.
	 */
	public String _URL = null;
	private boolean _loadFromFile = false;
	/**
	 * Decides in onPostExecute whether the result gets written to the file cache.
	 */
	protected boolean _fetchedFromURL = false; 

	// Shared
	private Context _context = null;
	
	public CLImageLoader(Context context) {
		_context = context;
	}
	
	/**
	 * Always returns null; the bitmap arrives through the callback on the main thread. With
	 * loadFromCache false, _fetchedFromURL is set up front so the downloaded result gets saved to
	 * the cache.
	 */
	public Bitmap loadImageURL(String imgURL, CLImageLoaderCallback callback, boolean loadFromCache) {
		_callback = callback;
		_URL = imgURL;
		if (loadFromCache) {
			_loadFromFile = true;
			execute(imgURL);
		} else {
			_loadFromFile = false;
			_fetchedFromURL = true;
			execute(imgURL);			
		}
		return null;
	}
	
	/**
	 * Blocks until the download ends, so it must not run on the main thread. Returns null on an
	 * IOException or when the data isn't an image.
	 */
	public static Bitmap loadImageFromURLSynced(String imgURL) {
	    URL url;
		Bitmap bmp = null;
		try {
		    url = new URL(imgURL);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    bmp = BitmapFactory.decodeStream(input);	    
		    input.close();
		    connection.disconnect();
		} catch (IOException e) {
		}
		return bmp;
	}
	
	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL passed to execute is used.
		String imgURL = urls[0];
		Bitmap returnImage = null;
		try {
			// The cache is read even when cached use is off. getImage also returns null for URLs
			// whose saved height is above 4000, so those are always downloaded.
			Bitmap _image = CLImageCache.globalCache(_context).getImage(imgURL);
			if (_image != null && _loadFromFile) {
					returnImage = _image;
			} else {
				// Set here so that a download forced by a cache miss is also saved.
				_fetchedFromURL = true;
				HttpURLConnection conn= (HttpURLConnection) new URL(imgURL).openConnection();
				InputStream iSReader = conn.getInputStream();
				BitmapFactory.Options opt= new BitmapFactory.Options();
				opt.inPreferredConfig= Bitmap.Config.ARGB_8888;
				returnImage = BitmapFactory.decodeStream(iSReader, null, opt);           
				iSReader.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any exception leaves returnImage null, which leads to the failure callback.
			Log.e("Error", e.getMessage()==null?"Load Failed":e.getMessage());
		}
		return returnImage;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result, from a failed download or an undecodable image, goes to
		// onImageDidFailLoad with "Invalid Image".
		if (result != null) {
			if (_fetchedFromURL) {
				CLImageCache.globalCache(_context).saveImage(result, _URL);
			}
			if (_callback != null) {
				_callback.onImageDidLoad(result, this);
			}
		} else {
			if (_callback != null) {
				_callback.onImageDidFailLoad("Invalid Image", this);					
			}
		}
	}
	
}
