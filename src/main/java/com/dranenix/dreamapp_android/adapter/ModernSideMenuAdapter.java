/*
 * Builds each row of the modern side menu: title, icon, stripe and unread badge. The binding
 * matches the minimal menu, but this menu uses its own layout and view ids and stripes the
 * opposite rows. Inbox and store-review types take their titles from string resources. The inbox
 * badge reads the unread count from the shared push list manager each time the row is bound.
 */
package com.dranenix.dreamapp_android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;

public class ModernSideMenuAdapter extends ArrayAdapter<SideMenuItem> {
	private Context _context;
	private ArrayList<SideMenuItem> items;

	public ModernSideMenuAdapter(Context context, int textViewResourceId,ArrayList<SideMenuItem> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		_context = context;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.modern_sidemenu_row, null);
		}

		// Even positions (0, 2, 4...) are striped here with black at alpha 15; odd rows are
		// cleared.
		if(position % 2 == 0){
			v.setBackgroundColor(Color.argb(15, 0, 0, 0));
		}else{
			// A recycled striped row is cleared.
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		
		SideMenuItem p = getItem(position);

		if (p != null) {
			ImageView imgV = (ImageView) v.findViewById(R.id.modern_side_image);

			TextView tt = (TextView) v.findViewById(R.id.modern_side_text);

			if (tt != null) {
				tt.setText(p.title);

				// A null type would throw here, so every item needs one.
				if (p.type.equalsIgnoreCase("inbox")) {
					tt.setText(R.string.inbox);
				}

				if (p.type.equalsIgnoreCase("android_appstore")) {
					tt.setText(R.string.store_review);
				}
			}

			if (imgV != null) {
				Drawable drawable = p.getItemDrawable(_context);
				imgV.setImageDrawable(drawable);
			}
			
			if(p.type.equalsIgnoreCase("inbox")){
				
				// Read on each bind; the badge changes only when the adapter redraws its rows.
				int uc = PushListManager.sharedInstance(_context).unreadCount;
				if(uc > 0){
					v.findViewById(R.id.modern_side_badge).setVisibility(View.VISIBLE);
					
					TextView unreadBadgeTextView;
		
						unreadBadgeTextView = (TextView)v.findViewById(R.id.modern_side_badge_text);
					
					// A count of 10 or more collapses to "N": 25 gives "N", 9 gives "9".
					if(uc >= 10){
						unreadBadgeTextView.setText("N");
					}else{
						unreadBadgeTextView.setText(String.valueOf(uc));
					}
				}else{
					v.findViewById(R.id.modern_side_badge).setVisibility(View.GONE);
				}
			}else{
				// Cleared for other types because rows are recycled.
				v.findViewById(R.id.modern_side_badge).setVisibility(View.GONE);
			}
			

		}

		return v;
	}
}
