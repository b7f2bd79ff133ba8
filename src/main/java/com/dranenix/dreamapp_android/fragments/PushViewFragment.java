package com.dranenix.dreamapp_android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.animation.CLAnimationHelper;
import com.renvetra.imageview.CLImageView;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PushViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 * This fragment presents content of a push and provides redirect/close options:
 * 1. Redirect button: animates the fragment away and passes a redirect URL to the activity.
 * 2. Close button: fades this fragment out and notifies the activity.
 *
 * Activities that use this fragment must implement the
 * {@link PushViewFragment.OnFragmentInteractionListener}
 * interface to handle interaction events.
 */
public class PushViewFragment extends Fragment {
    /**
     * The host can read fragment_status to tell whether a dismiss animation is already running.
     */
    public static int STATUS_ACTIVE = 0; /* the view is currently active and visible on screen. */
    public static int STATUS_DISMISSING = 1; /* the view is currently being dismissed. (animation) */

    /**
     * Only dismissPushViewFragment changes this value, setting it to DISMISSING, and nothing here
     * sets it back.
     */
    public int fragment_status = STATUS_ACTIVE; /* either ACTIVE or DISMISSING */

    private CLImageView _pushImageView;
    private TextView _titleTextView;
    private TextView _titleBarTextView;
    private TextView _contentTextView;
    private TextView _dateTimeTextView;
    private ProgressBar _imageLoadingIndicator;
    private ImageButton _closeButton;
    private Button _redirectButton;
    private ImageView _blurBackground;
    private FrameLayout _containerFrame;

    private JSONObject _pushData = null;
    public View _view = null;

    private Bitmap _blurBackgroundBitmap = null; //background image - blurred

    private boolean _doRedirect = false;
    private boolean _isTest = false; /* test flag of the push data */
    /**
     * This holds the id of the shown push. It stays 0 until processPushData reads it, and the
     * redirect URL is built from it.
     */
    private int _IDN = 0;

    /**
     * Both flags must be set before the view is created. noPadding is read in onCreateView and
     * useCache in processPushData.
     */
    public boolean noPadding = false; /* display the container frame without margins */
    public boolean useCache = false; /* whether or not to use cached photos */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Static factory method to create a new instance of this fragment using the provided parameters
     *
     * @return A new instance of fragment PushViewFragment.
     */
    public static PushViewFragment newInstance(String param1, String param2) {
        PushViewFragment fragment = new PushViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PushViewFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        public void onPushViewFragmentInteraction(String action, String param);
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_push_view, container, false);

        // setup view elements
        _containerFrame = (FrameLayout)_view.findViewById(R.id.pf_frame_container);
        _pushImageView = (CLImageView)_view.findViewById(R.id.push_image_view);
        _titleTextView = (TextView)_view.findViewById(R.id.push_title);
        _titleBarTextView = (TextView)_view.findViewById(R.id.push_title_textview);
        _contentTextView = (TextView)_view.findViewById(R.id.push_content);
        _dateTimeTextView = (TextView)_view.findViewById(R.id.time_text_view);
        _imageLoadingIndicator = (ProgressBar)_view.findViewById(R.id.imgActivityIndicator);
        _closeButton = (ImageButton)_view.findViewById(R.id.pf_close_button);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons do nothing once the fragment is detached, because the listener is
                // then null.
                if (mListener != null) {
                    dismissPushViewFragment();
                }
            }
        });
        _redirectButton = (Button)_view.findViewById(R.id.pf_redirect_button);
        _redirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    CLAnimationHelper helper = new CLAnimationHelper();
                    // The redirect URL is built and passed only after the pop-away animation ends,
                    // so the activity acts on it with the frame already off screen.
                    helper.popAwayToBottom(_containerFrame, new CLAnimationHelper.CLAnimationDoneBlock() {
                        @Override
                        public void animDone() {
                            // Detached while the frame slid away: no activity to tell.
                            if (mListener == null) {
                                return;
                            }
                            // When the push has no event, an empty event string is used.
                            String eventStr = "";
                            if (_pushData.has(PushItem.KEY_EVENT)) {
                                try {
                                    eventStr = _pushData.getString(PushItem.KEY_EVENT);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            String redirectURL = InfoBase.sharedInstance(getActivity().getApplicationContext()).createRedirectURL(_IDN, eventStr);
                            mListener.onPushViewFragmentInteraction("redirect", redirectURL);
                        }
                    });
                }
            }
        });
        _blurBackground = (ImageView)_view.findViewById(R.id.pv_blur_background);




        // The layout params are replaced with full-size ones that have no margins.
        if (noPadding) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            _containerFrame.setLayoutParams(params);
        }

        // The fields are filled only after every view reference above has been looked up.
        processPushData();
        return _view;
    }

    public void dismissPushViewFragment() {
        // The status is set before the 500 ms fade starts, so it reads DISMISSING for the whole
        // animation.
        fragment_status = STATUS_DISMISSING;
        CLAnimationHelper helper = new CLAnimationHelper();
        helper.fadeOut(_containerFrame, 500, 1.0f, 0.0f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _containerFrame.setVisibility(View.GONE);
                // The frame is hidden first and then the activity, unless the fragment was
                // detached during the fade, is told "close", with a null parameter.
                if (mListener != null) {
                    mListener.onPushViewFragmentInteraction("close", null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The bitmap is shown when processPushData() runs.
     * @param blurred blurred background image; the previous one is recycled
     */
    public void setBlurredBackground(Bitmap blurred) {
        // The previous bitmap is recycled, so a caller must not keep drawing it after passing a
        // new one.
        if (_blurBackgroundBitmap != null)
            _blurBackgroundBitmap.recycle();
        _blurBackgroundBitmap = blurred;
    }

    /**
     * Unlike setBlurredBackground, this does not recycle the old bitmap and shows the new one at
     * once, but only when a view exists.
     */
    private void updateBlurredBackground(Bitmap blurred) {
        if (_view != null) {
            _blurBackgroundBitmap = blurred;
            if (_blurBackground != null) {
                _blurBackground.setImageBitmap(_blurBackgroundBitmap);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities using this fragment must implement the
        // OnFragmentInteractionListener interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private CLImageView.CLImageViewCallback _imageViewCallback = new CLImageView.CLImageViewCallback() {
        @Override
        public void imageViewDidLoad(Bitmap image, CLImageView imageView) {
            _imageLoadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void imageViewDidFailToLoad(String reason, CLImageView imageView) {
            _imageLoadingIndicator.setVisibility(View.GONE);
            // After a failed load the image view's minimum height drops to 1, so it takes almost
            // no room.
            imageView.setMinimumHeight(1);
        }
    };

    public void setPushData(JSONObject pushData) {
        this._pushData = pushData;
    }

    public void setPushItem(PushItem pushItem) {
        this._pushData = pushItem.getJSON();
    }

    /**
     * This must run after the views are looked up, which is why onCreateView calls it last. The
     * fade-in runs even when there is no push data.
     */
    public void processPushData() {
        // animation
        CLAnimationHelper helper = new CLAnimationHelper();
        helper.fadeIn(_containerFrame, 500, 0.0f, 1.0f);

        // blur
        if (_blurBackgroundBitmap != null)
            _blurBackground.setImageBitmap(_blurBackgroundBitmap);

        // handle push data
        if (this._pushData != null) {
            String titleString = null;
            String contentString = null;
            String imageURLToLoad = null;
            String imageURL = "";
            String regtime = null;
            InfoBase ib = InfoBase.sharedInstance(getActivity().getApplicationContext());


            // process image filename
            try {
                // All reads share one try block, so the first missing key skips the rest. The
                // image file is optional (a push may give only an image URL) and reads as "".
                titleString = this._pushData.getString(PushItem.KEY_TITLE);
                contentString = this._pushData.getString(PushItem.KEY_CONTENT);
                String imagePath = this._pushData.optString(PushItem.KEY_IMAGE_FILE);
                if (imagePath.length() > 0) {
                    // For example, an imagePath of "a.jpg" gives apiURL() + "/media/a.jpg".
                    imageURLToLoad = ib.apiURL()+"/media/"+imagePath;
                }

                this._doRedirect = this._pushData.getBoolean(PushItem.KEY_REDIRECT_FLAG);
                // The test flag is optional and a missing flag counts as false, while a missing
                // redirect flag throws.
                this._isTest = this._pushData.has(PushItem.KEY_TEST_FLAG) && this._pushData.getBoolean(PushItem.KEY_TEST_FLAG);
                if (_pushData.has(PushItem.KEY_REGTIME)) {
                    regtime = _pushData.getString(PushItem.KEY_REGTIME);
                }
                this._IDN = this._pushData.getInt(PushItem.KEY_IDN);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // override imagePath with imageURL, if available
            try {
                // A non-empty image URL takes precedence over the file path. A missing key leaves
                // imageURL as "", which keeps the path-based URL.
                imageURL = this._pushData.getString(PushItem.KEY_IMAGE_URL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (imageURL.length() > 0) {
                imageURLToLoad = imageURL;
            }

            // A null title or content means the key was missing or an earlier read threw, and the
            // text is then cleared.
            if (titleString != null) {
                _titleTextView.setText(titleString);
                _titleBarTextView.setText(titleString);
            } else {
                _titleTextView.setText("");
                _titleBarTextView.setText("");
            }
            if (contentString != null) {
                _contentTextView.setText(contentString);
            } else {
                _contentTextView.setText("");
            }

            // regtime is in seconds since the epoch, as GcmIntentService stores it; other text is
            // shown as it is.
            if (regtime == null) {
                _dateTimeTextView.setVisibility(View.GONE);
            } else {
                _dateTimeTextView.setText(regtime.matches("\\d+") ? DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(regtime) * 1000)) : regtime);
                _dateTimeTextView.setVisibility(View.VISIBLE);
            }


            // imageURLToLoad is null when neither image source is present.
            _pushImageView.loadImageURL(imageURLToLoad, useCache, false);
            _pushImageView._callback = _imageViewCallback;

            // The redirect button is only ever hidden here, never shown again, so it keeps its
            // layout visibility when the flag is true.
            if (!_doRedirect) {
                _redirectButton.setVisibility(View.GONE);
            }

            // apply theme
            int themeColor = Color.parseColor(InfoBase.sharedInstance(getActivity().getApplicationContext()).themeColor());
            _view.findViewById(R.id.pf_title_bar).setBackgroundColor(themeColor);
            _view.findViewById(R.id.pf_redirect_button).setBackgroundColor(themeColor);

            // pass the push id and event to InfoBase
            String eventStr = "";
            if (this._pushData.has(PushItem.KEY_EVENT)) {
                try {
                    eventStr = _pushData.getString(PushItem.KEY_EVENT);
                } catch (JSONException e) {
                }
            }
            try {
                // The id is read as a string here and is reported every time processPushData runs
                // with data.
                InfoBase.sharedInstance(getActivity().getApplicationContext())
                        .pushContent(this._pushData.getString(PushItem.KEY_IDN), eventStr);
            } catch (JSONException e) {
            }
        }
    }
}
