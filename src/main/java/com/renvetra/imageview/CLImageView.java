/*
 * An ImageView that loads its picture from a URL through CLImageLoader, then sizes itself to the
 * bitmap's aspect ratio, fades in, and shows the result. On the first load of a URL it computes
 * the image's average color in the background and stores it in the shared cache. Later loads of
 * that URL paint the container view with that color while the image loads. Starting a new load
 * cancels the previous loader, and a result is shown only if its loader's URL still matches _URL.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class CLImageView extends ImageView {
	protected final String DEBUG_TAG= "CLImageView";
	
	// 이미지 로딩 완료, 혹은 실패 둘중 하나로 콜백을 받을 수 있도록 인터페이스
	public static interface CLImageViewCallback {
		public void imageViewDidLoad(Bitmap image, CLImageView mView);
		public void imageViewDidFailToLoad(String error, CLImageView mView);
	}

	public String _URL = null; // 이 이미지가 로딩하고 있는 URL
	public CLImageViewCallback _callback = null; // 이미지 로딩 완료, 혹은 실패 시 호출할 콜백
	public Bitmap _imageBitmap = null;
	public Bitmap _placeholderImage = null;
	/**
	 * When changed from MAX_VALUE, it fixes both the minimum and maximum height, both when a load
	 * starts and after any resize.
	 */
	public int constraintHeight = Integer.MAX_VALUE;
	private View _containerView = null;
	private int _maxWidth = Integer.MAX_VALUE;
	private int _maxHeight = Integer.MAX_VALUE;
	private CLImageLoader _loader = null;
	private Context _context = null;
	public boolean mAutoResize = true;
	public boolean mPrettyLoad = true;
	/**
	 * Lets the anonymous callbacks pass this view to _callback.
	 */
	private CLImageView self;
	
	public CLImageView(Context context) {
		super(context);
		_context = context;
		self = this;
	}
	
	public CLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		self = this;
	}

	/**
	 * Starts loading at once with the defaults: use the cache, resize, and fade in.
	 */
	public CLImageView(Context context, String URL) {
		super(context);
		_context = context;
		self = this;
		loadImageURL(URL);
	}
	
	public CLImageView(Context context, String URL, CLImageViewCallback callback) {
		super(context);
		_context = context;
		// The callback is set before loading starts so it receives the result.
		_callback = callback;
		self = this;
		loadImageURL(URL);
	}
	
	/**
	 * Height follows the bitmap's aspect ratio. For example, a 400x300 bitmap gives 0.75, and a
	 * view 800 wide with 20 padding gets a width of 780 and a height of 800*0.75=600. The height
	 * is saved to the cache under _URL, which getImage checks on later loads.
	 */
	public void resizeImageView() {
		if (_imageBitmap != null) {
			int width = _imageBitmap.getWidth();
			int height = _imageBitmap.getHeight();
			float aspectRatio = (float)height/(float)width;
			
			int viewWidth = getWidth();
			int padding = getPaddingLeft() + getPaddingRight();
			viewWidth -= padding;
			// Uses the full width including padding, unlike viewWidth.
			float imageHeight = getWidth() * aspectRatio;
			
			if (imageHeight >= _maxHeight) {
				imageHeight = _maxHeight;
			}
			if (viewWidth >= _maxWidth) {
				viewWidth = _maxWidth;
			}

			// Before layout the view width is 0, or below 0 once the padding is taken off, so the
			// bitmap's own size is used instead.
			if (viewWidth <= 0) {
				viewWidth = width;
			}
			// Before layout getWidth() is 0, so the height also falls back to the bitmap's own.
			if (imageHeight == 0) {
				imageHeight = height;
			}
			
			CLImageCache.globalCache(_context).saveExpectedHeight((int) imageHeight, _URL);
			setMinimumHeight((int)imageHeight);
			setMaxHeight((int)imageHeight);
			
			setMaxWidth(viewWidth);
			setMinimumWidth(viewWidth);
			
			// A fixed constraintHeight overrides the height just computed from the aspect ratio.
			if (constraintHeight != Integer.MAX_VALUE) {
				setMaxHeight(constraintHeight);
				setMinimumHeight(constraintHeight);
			}
		}
	}
	
	/**
	 * These caps apply only inside resizeImageView, so set them before loading.
	 */
	public void setMaxSize(int maxWidth, int maxHeight) {
		_maxHeight = maxHeight;
		_maxWidth = maxWidth;
	}
	
	/**
	 * Its background shows the cached average color during loading. It is cleared after the fade
	 * only if the bitmap has an alpha channel.
	 */
	public void setContainerView(View c) {
		_containerView = c;
	}
	
	/**
	 * The overloads fill in true for each omitted flag.
	 */
	public void loadImageURL(String url) {
		loadImageURL(url, true);
	}
	
	public void loadImageURL(String url, boolean useCached) {
		loadImageURL(url, useCached, true);
	}
	
	public void loadImageURL(String url, boolean useCached, boolean autoResize) {
		loadImageURL(url, useCached, autoResize, true);
	}
	
	public void loadImageURL(String URL, boolean useCached, boolean autoResize, boolean prettyLoad) {
		mAutoResize = autoResize;
		mPrettyLoad = prettyLoad;
		CLImageCache.globalCache(_context).getExpectedHeight(URL);
		boolean validURL = (URL != null) && (URL.endsWith("/") == false);
		
		// Applied up front so the view holds its fixed height while the image loads.
		if (constraintHeight != Integer.MAX_VALUE) {
			setMaxHeight(constraintHeight);
			setMinimumHeight(constraintHeight);			
		}

		// Set before the loader is created, so the callback's check against loader._URL sees the
		// new URL.
		_URL = URL;
		
		if (_loader != null) {
			// Cancelling with true means the old task's onPostExecute, and so its callback, never
			// runs.
			_loader.cancel(true);
			_loader = null;
		}
		_loader = new CLImageLoader(_context);
		CLImageLoader.CLImageLoaderCallback callback = new CLImageLoader.CLImageLoaderCallback() {
			public void onImageDidLoad(Bitmap image, CLImageLoader loader) {
				if (image != null) {
					_imageBitmap = image;
					if (mAutoResize) {					
						resizeImageView();						
					}
					if (mPrettyLoad) {
						startPrettyload();
					}
					
					// The average color is computed only once per URL, so later loads reuse the
					// stored value.
					if (_URL != null && CLImageCache.globalCache(_context).hasAverageColor(_URL) == false) {
						AverageColorFinder finder = new AverageColorFinder(_context, _URL);
						finder.execute(image);
					}

					// If _URL changed after this loader started, the bitmap is not shown and only
					// the alpha is set back to fully opaque.
					if (loader._URL.equals(_URL)) {
						setImageBitmap(_imageBitmap);		
					} else {
						setAlpha(1f);
					}
			
				} else {
					setImageBitmap(null);
				}
				if (_callback != null) {
					_callback.imageViewDidLoad(_imageBitmap, self);
				}
			}
			public void onImageDidFailLoad(String error, CLImageLoader loader) {
				Log.d(DEBUG_TAG, "image did fail to load : "+error);
				
				// A failed load collapses the view to zero height.
				setMinimumHeight(0);				
				setMaxHeight(0);				
				
				if (_callback != null) {
					_callback.imageViewDidFailToLoad(error, self);
				}
			}
		};

		// With useCached false, the loader downloads the image and saves it even when a cached
		// copy exists.
		_loader.loadImageURL(_URL, callback, useCached);

		// Comes from an earlier load of the same URL; with none, 0 paints the container
		// transparent.
		Integer avgColor = CLImageCache.globalCache(_context).loadAverageColor(URL);
		if (_containerView != null) {
			_containerView.setBackgroundColor(avgColor);
		}
	}	
	
	/**
	 * Fades the view from fully transparent to opaque over 250 ms.
	 */
	protected void startPrettyload() {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (_containerView != null) {
					// An opaque bitmap covers the container color anyway, so the color is cleared
					// only where the image could show through.
					if (_imageBitmap.hasAlpha()) {
						_containerView.setBackgroundColor(0);
					}
				} 
			}
			public void onAnimationRepeat(Animation animation) {
			}				
		});
		startAnimation(animation);					
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/*
	 * 64x64로 축소한 뒤 모든 픽셀의 RGB 평균을 구한다.
	 */
	private int getAverageColorFromBitmap(Bitmap bitmap) {
		int r = 0;
		int g = 0;
		int b = 0;
		int count = 0;
		
		int avgColor = 0;

		// A 64x64 immutable bitmap comes back as the same object: only a new copy is recycled.
		Bitmap source = bitmap;
		bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
		
		for (int i = 0; i < bitmap.getHeight(); i++) {
			for (int j = 0; j < bitmap.getWidth(); j++) {
				int color = bitmap.getPixel(j, i);

				count++;
				r += Color.red(color);
				g += Color.green(color);
				b += Color.blue(color);
			}
		}
		int red = r/count;
		int green = g/count;
		int blue = b/count;
		
		avgColor = Color.rgb(red, green, blue);
		
		if (bitmap != source) {
			bitmap.recycle();
		}
		
		return avgColor;
	}
	
	
	/**
	 * An inner class so that doInBackground can call the outer view's getAverageColorFromBitmap.
	 */
	private class AverageColorFinder extends AsyncTask<Bitmap, Void, Integer> {
		Context _ctx = null;
		String _url = null;
		
		public AverageColorFinder(Context ctx, String url) {
			// Throws at once when either argument is null, so no task is started without a key to
			// save under.
			if (ctx == null || url == null) {
				throw new NullPointerException();
			}
			_ctx = ctx;
			_url = url;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Bitmap... params) {
			// Runs off the main thread; only the first bitmap passed to execute is averaged.
			return getAverageColorFromBitmap(params[0]);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {

		}
	
		@Override
		protected void onPostExecute(Integer result) {
			if (_url != null) {
				// Runs on the main thread once the average is ready, and stores it for the next
				// load of this URL.
				CLImageCache.globalCache(_ctx).saveAverageColor(_url, result);
			}
		}
	}
}
