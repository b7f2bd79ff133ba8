/*
 * Binds each push message to a row of the push list: title and content text, an optional image
 * loaded from a URL, a redirect button shown only when the item asks for one, and a find-out-more
 * button. Button taps go to the delegate with the row position. The shared image callback switches
 * the spinner and content text of whichever row its image view belongs to. Rows are recycled, so
 * each branch of getView resets the visibility and state that the other branch may have left on a
 * reused view.
 */
package com.dranenix.dreamapp_android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvetra.imageview.CLImageView;
import com.renvetra.uihelper.CLUIHelper;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;

import java.util.ArrayList;

public class MinimalPushListAdapter extends ArrayAdapter<PushItem> {
	private Context _context;
	public MinimalPushListAdapterDelegate delegate;
	/**
	 * The list passed to the base adapter; getView reads it by position.
	 */
	private ArrayList<PushItem> _items;

	/**
	 * These are overwritten on each getView call, so they point at the row bound last; work done
	 * after binding goes through the image view's tag instead.
	 */
	private ProgressBar _imageLoadingIndicator;
	private CLImageView imageView;
	private TextView contentTextView;
	private String _Identifier = null;
	
	/**
	 * Implemented by the hosting list to receive button taps; each method gets the row position.
	 */
	public interface MinimalPushListAdapterDelegate{
		void didSelectRow(int row);
		void doRedirectButton(int row);
	}

	public MinimalPushListAdapter(Context context, int textViewResourceId,
			ArrayList<PushItem> objects) {
		super(context, textViewResourceId, objects);
		_context = context;
		_items = objects;
	}
	
	/**
	 * On load the image shows and the spinner hides. On failure the image space is kept and the
	 * content text is shown instead. The spinner and text are those of the image view's own row
	 * (its tag), not of the row bound last.
	 */
	public CLImageView.CLImageViewCallback pushListImageViewCallback = new CLImageView.CLImageViewCallback(){
		@Override
		public void imageViewDidLoad(Bitmap b, CLImageView iview) {
			iview.setVisibility(View.VISIBLE);
			((View) iview.getTag()).findViewById(R.id.mpl_image_load_progress).setVisibility(View.GONE);
		}

		@Override
		public void imageViewDidFailToLoad(String url, CLImageView view) {
			View row = (View) view.getTag();
			view.setVisibility(View.INVISIBLE);
			row.findViewById(R.id.mpl_content).setVisibility(View.VISIBLE);
			row.findViewById(R.id.mpl_image_load_progress).setVisibility(View.GONE);
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final PushItem item = _items.get(position);
		final int row = position;
		
		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(getContext());
			// The row is inflated without a parent, so the root layout parameters from the XML are
			// not applied.
			v = vi.inflate(R.layout.minimal_pushlist_row, null);
		}

		contentTextView = (TextView) v.findViewById(R.id.mpl_content);

		((TextView) v.findViewById(R.id.mpl_title)).setText((String) item.get(PushItem.KEY_TITLE));
		contentTextView.setText((String) item.get(PushItem.KEY_CONTENT));
		// load image
		_imageLoadingIndicator = (ProgressBar) v.findViewById(R.id.mpl_image_load_progress);
		View imageViewContainer = v.findViewById(R.id.mpl_push_image_container);
		imageView = ((CLImageView) v.findViewById(R.id.mpl_push_image));
		// The tag links the image view to its row, so the async callback updates that row's
		// spinner and text.
		imageView.setTag(v);
		// Clears the bitmap a recycled row still shows before any new image arrives.
		imageView.setImageBitmap(null);
		imageView.setContainerView(imageViewContainer);
		String imageFile = (String) item.get(PushItem.KEY_IMAGE_FILE);
		String imageURL = (String) item.get(PushItem.KEY_IMAGE_URL);  

		String imageURLToLoad = "";
		InfoBase ib = InfoBase.sharedInstance(_context);

		// A raw URL takes priority over a file name; a file name such as "a.jpg" becomes apiURL()
		// + "/media/a.jpg".
		if (imageURL != null && imageURL.length() > 0) {
			// use raw image url
			imageURLToLoad = imageURL;
		} else {
			if (imageFile != null && imageFile.length() > 0) {
				// use image file w/ apiURL
				imageURLToLoad = ib.apiURL() + "/media/" + imageFile;
			}
		}

		// Nothing is loaded when neither key gives a value, or when the URL ends with "/" and so
		// names no file.
		if (!imageURLToLoad.endsWith("/") && !imageURLToLoad.equals("")) {
			// Sets the height constraint to 250 dp, converted to pixels for this screen.
			imageView.constraintHeight = CLUIHelper.dpToPx(250);
			imageView.setVisibility(View.VISIBLE);
			imageView.loadImageURL(imageURLToLoad, true, false);
			imageView._callback = pushListImageViewCallback;
			_imageLoadingIndicator.setVisibility(View.VISIBLE);
			// The content text is hidden while the image loads; the failure callback shows it
			// again.
			contentTextView.setVisibility(View.INVISIBLE);
			_Identifier = imageURLToLoad;
		} else {
			// Resets everything the loading branch may have set on a recycled row: image, height,
			// container color, spinner and text.
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.GONE);
			imageView.constraintHeight = 0;
			imageView._callback = pushListImageViewCallback;
			imageViewContainer.setBackgroundColor(0x0);
			_imageLoadingIndicator.setVisibility(View.GONE);
			contentTextView.setVisibility(View.VISIBLE);
		}

		String pushIDN = item.get(PushItem.KEY_IDN) + "";
		String saveKey = InfoBase.KEY_DID_SEE_PUSH;

		// KEY_REDIRECT_FLAG must hold a Boolean; unboxing a null in the if below throws a
		// NullPointerException.
		Boolean doRedirect = (Boolean) item.get(PushItem.KEY_REDIRECT_FLAG);

		boolean redirectButtonVisible = false;
		boolean findOutMoreButtonVisible = true;

		if (doRedirect) {
			redirectButtonVisible = true;
			v.findViewById(R.id.mpl_redirect_button).setVisibility(View.VISIBLE);
			Button btn = (Button) v.findViewById(R.id.mpl_redirect_button);
			// The buttons are made non-focusable so the list row itself can still receive item
			// clicks.
			btn.setFocusable(false);
			// A new listener replaces any listener left on a recycled row and captures this row's
			// position.
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(delegate != null)
						delegate.doRedirectButton(row);
				}
			});
		}else {
			// Hidden explicitly so a recycled row that had a redirect does not keep its button.
			v.findViewById(R.id.mpl_redirect_button).setVisibility(View.GONE);
		}

		Button btn = (Button) v.findViewById(R.id.mpl_find_out_more);
		btn.setFocusable(false);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(delegate!=null)
					delegate.didSelectRow(row);
			}

		});

		// The group hides only when neither button is visible.
		if(!redirectButtonVisible && !findOutMoreButtonVisible) {
			v.findViewById(R.id.mpl_button_group).setVisibility(View.GONE);
		}else {
			v.findViewById(R.id.mpl_button_group).setVisibility(View.VISIBLE);
		}
		return v;
	}
}
