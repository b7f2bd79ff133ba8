/*
 * Shows the stored push messages in a list, lets the user delete one with a long press, and passes
 * taps back to the host through MinimalPushListDelegate. onCreate takes the list from the shared
 * PushListManager. onCreateView inflates the view and calls reloadData, which builds the adapter
 * and wires the list. The adapter delegate here turns button taps into a detail view or a
 * redirect. _items and the adapter's list are kept in step, because row positions from the adapter
 * are used as indexes into _items. Leaving goes through dismissPushList, which animates the view
 * away before telling the host to return home.
 */
package com.dranenix.dreamapp_android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.animation.CLAnimationHelper;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.adapter.MinimalPushListAdapter;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class MinimalPushList extends Fragment implements AbsListView.OnItemClickListener {
	public interface MinimalPushListDelegate{
		void showPushDetail(PushItem item);
		void returnHome();
		void onDoRedirect(int idn, String event);
	}
	/**
	 * Set by the host; most calls check it for null, but a redirect tap does not.
	 */
	public MinimalPushListDelegate delegate;
	private View view;
	
	private PushListManager pushListMgr;
    /**
     * Static, so it holds the application context of the most recently created instance.
     */
    private static Context _context;

	private AbsListView mListView = null;
	private MinimalPushListAdapter mAdapter;
	private ArrayList<PushItem> _items = null;
	private ImageButton _homeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = getActivity().getApplicationContext();
		pushListMgr = PushListManager.sharedInstance(_context);
		// Calls markAsAllRead on the manager before loading the list from disk and taking a
		// reference to it.
		pushListMgr.markAsAllRead();
		pushListMgr.loadPushListFromDisk();
		// _items refers to the manager's own list until a deletion replaces it with a copy.
		this._items = pushListMgr.currentPushList;
	}

	/**
	 * Builds a fresh adapter on every call, over its own copy of _items, so clearing the old one
	 * leaves the manager's list alone. The list view and its click listeners are wired once per
	 * view. Needs view from onCreateView.
	 */
	public void reloadData(){
		if (mAdapter == null) {
			mAdapter = new MinimalPushListAdapter(getActivity(), R.layout.fragment_minimal_push_list, new ArrayList<>(this._items));
		} else {
			mAdapter.clear();
			mAdapter = new MinimalPushListAdapter(getActivity(), R.layout.fragment_minimal_push_list, new ArrayList<>(this._items));
		}
		mAdapter.delegate = adapterDelegate;
		
		if(mListView == null){
			mListView = (AbsListView) view.findViewById(R.id.abs_push_list);

			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()	{//LongPress Event

				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View itemView,
						final int index, long id) {
					// mAdapter is read when the long press happens, so it is whichever adapter is
					// current at that moment.
					final PushItem item = mAdapter.getItem(index);

					// alert
					AlertDialog d = new AlertDialog.Builder(_context)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(R.string.delete_prompt)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {	
								
								// Reloads from disk so the deletion applies to the saved list;
								// index is the displayed position, so both lists must be in the
								// same order.
								PushListManager mgr = PushListManager.sharedInstance(_context);
								mgr.loadPushListFromDisk();
								// The result is copied so the adapter and _items hold a list
								// separate from the manager's.
								ArrayList<PushItem> itms = new ArrayList<>(mgr.deletePushItemAtIndex(index));
								mgr.savePushListToDisk();

								// The adapter is refilled and reattached so the rows redraw at
								// once.
								mAdapter.clear();
								mAdapter.addAll(itms);
								
								mListView.setAdapter(mAdapter);
								mListView.invalidateViews();
								// Kept equal to the adapter's contents so that delegate calls by
								// row find the same item.
								_items = itms;
							}
						})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setCancelable(true)
					.create();
									// The dialog is built on the application context rather than
									// an activity, so it gets the system alert window type before
									// it is shown.
									d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
									        
									        d.show();
									        
									        // Returning true consumes the long press, so no item
									        // click follows it.
									        return true;
				}
			});
		}

		mListView.setAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Must be set before reloadData, which looks up the list inside this view.
		view = inflater.inflate(R.layout.fragment_minimal_push_list, container, false);
		CLAnimationHelper helper = new CLAnimationHelper();
		reloadData();

		helper.popFromBottom(view, new CLAnimationHelper.CLAnimationDoneBlock(){

			@Override
			public void animDone() {
			}
		});

		this._homeButton = (ImageButton) view.findViewById(R.id.mpl_returnhome);
		this._homeButton.setOnClickListener(this.onHomeButton);

		InfoBase infoBase = InfoBase.sharedInstance(_context);

		// themeColor() must be a string that Color.parseColor accepts; otherwise it throws
		// IllegalArgumentException.
		view.setBackgroundColor(Color.parseColor(infoBase.themeColor()));

		return view;
	}

	@Override
	public void onDestroyView() {
		// onCreateView wires the next view's button and list again.
		_homeButton.setOnClickListener(null);
		mListView = null;
		super.onDestroyView();
	}

	private View.OnClickListener onHomeButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {			
			dismissPushList();
		}
	};

    private MinimalPushListAdapter.MinimalPushListAdapterDelegate adapterDelegate = new MinimalPushListAdapter.MinimalPushListAdapterDelegate(){
    	@Override
		public void doRedirectButton(int row) {
			PushItem item = MinimalPushList.this._items.get(row);
			
			String eventStr = (String) item.get(PushItem.KEY_EVENT);
			// A missing event becomes "". KEY_IDN must be numeric (a number or a String), or
			// parseInt throws. delegate must be set here.
			if(eventStr == null)eventStr = "";
			int key_idn = Integer.parseInt(item.get(PushItem.KEY_IDN) + "");
			delegate.onDoRedirect(key_idn, eventStr);
			// The list closes only after the host has handled the redirect.
			dismissPushList();
		}
    	
		@Override
		public void didSelectRow(int row) {
			if(delegate != null){
				PushItem item = MinimalPushList.this._items.get(row);

				// Counts how many times each push was opened, in a preferences file named by
				// KEY_DID_SEE_PUSH and keyed by the push's idn: the first open stores 1, the
				// second stores 2.
				SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences(InfoBase.KEY_DID_SEE_PUSH, 0);
				try {
					SharedPreferences.Editor editor = sharedPref.edit();
					int didSeePush = sharedPref.getInt(item.getJSON().getString(PushItem.KEY_IDN), 0);
					didSeePush++;
					editor.putInt(item.getJSON().getString(PushItem.KEY_IDN), didSeePush);
					editor.apply();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				delegate.showPushDetail(item);
			}
		}
    	
    };
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
        Log.d("S", "pos" + position);
       
    	// A tap on the row itself shows the detail without raising the seen counter that the
    	// find-out-more button updates.
    	PushItem item = mAdapter.getItem(position);

        if (delegate != null) {
        	delegate.showPushDetail(item);
        }
    }

	public void dismissPushList(){
		CLAnimationHelper helper = new CLAnimationHelper();

		// returnHome is called only after the away animation ends.
		helper.popAwayToBottom(view, new CLAnimationHelper.CLAnimationDoneBlock(){
			@Override
			public void animDone() {
				if(delegate != null){
					delegate.returnHome();
				}
			}
		});
	}
}
