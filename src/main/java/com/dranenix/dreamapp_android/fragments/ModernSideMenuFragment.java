package com.dranenix.dreamapp_android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.adapter.ModernSideMenuAdapter;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows the modern side menu as a list of side menu items.
 *
 * Activities that use this fragment must implement the
 * {@link com.dranenix.dreamapp_android.fragments.ModernSideMenuFragment.OnModernSideMenuFragmentInteractionListener}
 * interface to handle interaction events.
 */
public class ModernSideMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * This interface allows fragment to interact with its parent activity.
     * When a user clicks a menu item, its position and SideMenuItem
     * are passed back to the parent activity.
     */
    public interface OnModernSideMenuFragmentInteractionListener {
        /**
         * Called on a normal tap with the tapped position and the item at that position in the
         * current item list.
         */
        public void onSideMenuFragmentInteraction(int position, SideMenuItem item);
        /**
         * Called on a long press, and only for items whose type is "inbox" or "android_appstore",
         * compared without regard to case.
         */
        public void onSideMenuDeveloperMode(int position, SideMenuItem item);
    }

    public static ModernSideMenuFragment newInstance(String param1, String param2) {
        ModernSideMenuFragment fragment = new ModernSideMenuFragment();
        return fragment;
    }
    public ModernSideMenuFragment() {
        // Required empty public constructor
    }

    private View view;
    private OnModernSideMenuFragmentInteractionListener mListener;
    private ArrayList<SideMenuItem> _items; //stores all items in the side menu
    private Context _context;
    private ModernSideMenuAdapter mAdapter;
    private AbsListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _items = InfoBase.sharedInstance(_context).sideMenuItems();
        _context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, which adds the returned view
        // itself. The theme, texts and list steps below all look up children of this view, so it
        // must be set first.
        view = inflater.inflate(R.layout.fragment_modernsidemenu, container, false);
        applyTheme();
        setupViewElements();
        reloadData();
        return view;
    }

    /**
     * Fill in the app name and the top and bottom description texts
     */
    private void setupViewElements() {
        // The app name is always set. The two descriptions keep their layout text when the skin
        // info has no "data" object, and each one also keeps it when its own key is missing.
        InfoBase ib = InfoBase.sharedInstance(_context);
        TextView appNameText = (TextView)view.findViewById(R.id.modern_frag_app_name);
        appNameText.setText(ib.appName());

        TextView topDescription = (TextView)view.findViewById(R.id.modern_frag_top_description);
        TextView btmDescription = (TextView)view.findViewById(R.id.modern_frag_bottom_description);

        JSONObject object = ib.skinInfo();
        JSONObject data;
        try{
            data = object.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // get top text and bottom text
        try {
            topDescription.setText(data.getString("sidebar_top_text"));
        } catch (JSONException e) {
        }
        try {
            btmDescription.setText(data.getString("sidebar_bottom_text"));
        } catch (JSONException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities using this fragment must implement the
        // OnModernSideMenuFragmentInteractionListener interface.
        try {
            // A failed cast is rethrown with the activity's name, so a host without the interface
            // fails at attach time rather than on the first tap.
            mListener = (OnModernSideMenuFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detach never reach the old activity. onItemClick checks for
        // null before calling it.
        mListener = null;
    }

    /**
     * Reloads the side menu items from InfoBase into the list
     */
    public void reloadData() {
        // Items are re-read from InfoBase on every call, so the list follows changes to the stored
        // menu. Without an activity only the field is updated and the list is left as it is.
        _items = InfoBase.sharedInstance(_context).sideMenuItems();
        if (getActivity() != null) {
            if (mAdapter == null) {
                // The adapter is created once and then refilled with clear and addAll, so the same
                // adapter instance is kept across reloads.
                mAdapter = new ModernSideMenuAdapter(getActivity(), R.layout.fragment_modernsidemenu_list, _items);
            } else {
                mAdapter.clear();
                mAdapter.addAll(_items);
            }

            // Set the adapter
            if (mListView == null) {
                // The list view is looked up only once, and the tap listener is set only at that
                // time.
                mListView = (AbsListView) view.findViewById(R.id.modern_frag_list);
                mListView.setOnItemClickListener(this);
            }
            mListView.setAdapter(mAdapter);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    SideMenuItem item = _items.get(position);
                    if (item.type.equalsIgnoreCase("inbox")||
                        item.type.equalsIgnoreCase("android_appstore")) {
                        mListener.onSideMenuDeveloperMode(position, item);
                        // Returning true consumes the long press. Other item types return false
                        // and fall through to normal handling.
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // The position indexes _items, which holds the same items, in the same order, that the
            // adapter was last filled with.
            mListener.onSideMenuFragmentInteraction(position, _items.get(position));
        }
    }

    /**
     * Apply theme color to the top app icon bar
     */
    public void applyTheme() {
        String colorString = InfoBase.sharedInstance(_context).themeColor();
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // for a string it cannot read.
        int c = Color.parseColor(colorString);
        // The root is made transparent, so only the top bar shows the theme color.
        view.setBackgroundColor(Color.TRANSPARENT);

        // sets color for the top app icon bar
        View v2 = view.findViewById(R.id.modern_frag_layout_linear);
        v2.setBackgroundColor(c);
    }
}
