/*
 * Caches downloaded bitmaps as PNG files in the app's files directory and keeps two integers per
 * URL, an expected display height and an average color, in a private preferences file. Both the
 * file name and the height key come from the URL with every "/" replaced by ":". One shared
 * instance is handed out by globalCache, and getImage checks the saved height before it decodes
 * anything from disk.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class CLImageCache {
	/**
	 * Created by the first globalCache call, which also fixes the context that every later caller
	 * shares.
	 */
	private static CLImageCache globalCache = null;
	/**
	 * Replaced with a new editor on each save, so no edits are carried over between calls.
	 */
	protected SharedPreferences.Editor editor;
	String CACHE_PATH="CLImageCachePath/";
	Context _context = null;
	public CLImageCache(Context context) {
		_context = context;
		// Every method here except getExpectedHeight reads or writes through mPref.
		mPref = context.getSharedPreferences("ImageCacheHeight", context.MODE_PRIVATE);
	}
	
	public static CLImageCache globalCache(Context context) {
		if (globalCache == null) {
			globalCache = new CLImageCache(context);
		}
		return globalCache;
	}
	
	/**
	 * Returns null without touching the disk when the stored height is above 4000, and null when
	 * no file exists or it can't be decoded. A URL with no saved height reads as 0 and is still
	 * decoded.
	 */
	public Bitmap getImage(String imageURL) {
		String fileName = imageURL.replace("/", ":");
		String filesPath = _context.getFilesDir().toString();
		String newFilePath = filesPath+"/"+fileName;
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		int expHeight = this.getExpectedHeight(imageURL);
		Bitmap img = null;
		if (expHeight > 4000) {
			return null;
		} else if (expHeight > 6000) {
			return null;
		} else if (expHeight > 8000) {
			return null;		
		} else {
			// A sample size of 1 decodes the file at full resolution.
			option.inSampleSize = 1;
			img = BitmapFactory.decodeFile(newFilePath, option);			
					
			if (img == null) {
				return null;
			}
		}
		return img ;
	}
	
	private SharedPreferences mPref;
	
	public void saveExpectedHeight(int height, String URL) {
		editor = mPref.edit();
		// The same key as the file name, so the height and the image for a URL stay paired.
		String key = URL.replace("/", ":");
		editor.putInt(key, height);
		// apply() writes to disk in the background and returns at once.
		editor.apply();
	}
	
	public int getExpectedHeight(String URL) {		
		SharedPreferences pref = _context.getSharedPreferences("ImageCacheHeight", _context.MODE_PRIVATE);
		int result = 0;
		if (URL != null) {
			// A URL with no saved height gives 0.
			result = pref.getInt(URL.replace("/", ":"), 0);
		}
		return result;
	}
	
	/**
	 * Writes the bitmap as a PNG, first scaling wider images down to 1080 pixels wide. For
	 * example, 2160x1000 gives a ratio of 0.5, so the file is 1080x500.
	 */
	public void saveImage(Bitmap bmp, String URL) {
		FileOutputStream fos = null;
			try {
				String fileName = URL.replace("/", ":");
				String filesPath = _context.getFilesDir().toString();
				String newFilePath = filesPath+"/"+fileName;
				fos = new FileOutputStream(newFilePath);
				float imgWidth = bmp.getWidth();
				float imgHeight = bmp.getHeight();
				if (imgWidth > 1080) {
					float ratio = 1080/imgWidth; 
					Bitmap resized = Bitmap.createScaledBitmap(bmp, 1080, (int)(imgHeight * ratio), true);
					// PNG is lossless, so the quality argument of 0 has no effect on the output.
					resized.compress(Bitmap.CompressFormat.PNG, 0, fos);
				} else {
					bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				 // The stream is closed even when compression throws.
				 try{            	 
					 if ( fos != null ) {
						 fos.close();
					 }     
				 } catch(IOException e) {
					 e.printStackTrace();
				 }
			}	
	}
	
	public void saveAverageColor(String url, int color) {
		editor = mPref.edit();
		// Unlike the height keys, these keys use the raw URL with a fixed prefix.
		editor.putInt("AVG_COLOR:"+url, color);
		editor.apply();
	}
	
	public boolean hasAverageColor(String url) {
		return mPref.contains("AVG_COLOR:"+url);
	}
	
	public Integer loadAverageColor(String URL) {
		// Gives 0 for a null URL or one with no stored color, and as a color 0 is fully
		// transparent.
		return (URL == null) ? 0 : mPref.getInt("AVG_COLOR:"+URL, 0);
	}
}
