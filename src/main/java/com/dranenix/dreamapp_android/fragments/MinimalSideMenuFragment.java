/*
 * Shows the side menu items from the shared InfoBase in a themed list and reports taps to the
 * hosting activity, which must implement OnMinimalSideMenuFragmentInteractionListener. onAttach
 * takes the activity as the listener, and onCreate fetches the items. onCreateView colors the view
 * and calls reloadData, which fills the adapter and wires the list. A plain tap reports any row,
 * while a long press reports only inbox and store-review rows, through the developer-mode
 * callback. notifyDataChanged redraws the rows so the inbox badge picks up a new unread count.
 */
package com.dranenix.dreamapp_android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.adapter.MinimalSideMenuAdapter;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class MinimalSideMenuFragment extends Fragment implements AbsListView.OnItemClickListener {
    private View view = null;
    private ArrayList<SideMenuItem> _items = null;
    /**
     * Static, holding the application context set in the most recent onCreate.
     */
    private static Context _context;

    private MinimalSideMenuAdapter mAdapter;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    public static MinimalSideMenuFragment newInstance(String param1, String param2) {
        MinimalSideMenuFragment fragment = new MinimalSideMenuFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MinimalSideMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getActivity().getApplicationContext();
        _items = InfoBase.sharedInstance(_context).sideMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_minimalsidemenu, container, false);

        // applyTheme needs view, so it runs only after inflation.
        applyTheme();

        reloadData();

        return view;
    }

    /**
     * Throws IllegalArgumentException if themeColor() is not a color that Color.parseColor
     * accepts; call it only once view exists.
     */
    public void applyTheme(){
        view.setBackgroundColor(Color.parseColor(InfoBase.sharedInstance(_context).themeColor()));
    }

    public void reloadData() {
    	// The items are fetched again before the detached check, so _items is current even when
    	// nothing is rebound.
    	_items = InfoBase.sharedInstance(_context).sideMenuItems();

    	// The adapter cannot be built without an activity, so a detached fragment stops here.
    	if(getActivity() == null) return;

    	if (mAdapter == null) {
    		// Set the adapter
    		mAdapter = new MinimalSideMenuAdapter(getActivity(), R.layout.fragment_minimalsidemenu_list, _items);
    	} else {
    		// Later calls refill the same adapter instead of building a new one.
    		mAdapter.clear();
    		mAdapter.addAll(_items);
    	}

    	// The list view and its click listener are set up once for each fragment instance.
    	if(mListView == null){
    		mListView = (AbsListView) view.findViewById(R.id.sidemenu_list);

            mListView.setOnItemClickListener(this);
    	}

        mListView.setAdapter(mAdapter);

        // The long-press listener is set again on every call.
        mListView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() 
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
				{
					SideMenuItem item = MinimalSideMenuFragment.this._items.get(position);
					// Only inbox and store-review rows consume the long press; the others return
					// false and are not handled here. mListener is used without a null check, so
					// the fragment must be attached.
					if(item.type.equalsIgnoreCase("inbox") || item.type.equalsIgnoreCase("android_appstore")){
						
						mListener.onSideMenuDeveloperMode(position, item);
						return true;
					}else{
						return false;
					}
				}
			}
		);
    }

    public void notifyDataChanged(){
        if(mAdapter != null){
            // Rebinding the rows makes the inbox badge read the current unread count.
            mAdapter.notifyDataSetChanged();
        }

        int cnt = PushListManager.sharedInstance(_context).unreadCount;
        Log.d("AA", "unreadCount : " + cnt);

    }
    
    private OnMinimalSideMenuFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMinimalSideMenuFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement the listener fails at attach time with this message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detaching reach no activity.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
        	mListener.onSideMenuFragmentInteraction(position, _items.get(position));
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMinimalSideMenuFragmentInteractionListener {
        public void onSideMenuFragmentInteraction(int position, SideMenuItem item);
        /**
         * Called on a long press of an inbox or store-review row.
         */
        public void onSideMenuDeveloperMode(int position, SideMenuItem item);
    }
    
}
