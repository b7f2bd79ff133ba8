/*
 * Runs an in-app browser built on WebView, with stacked tabs, a JavaScript bridge named "android",
 * file-upload handling and per-page hooks driven by maps that InfoBase supplies. Each page start
 * tags its WebView with the URL and sets app cookies. Each page finish updates the tab title, may
 * schedule an auto-push event, and may fetch a script from the API host and inject it so the page
 * reports order data back through the bridge. Links that are not plain web pages are turned into
 * dialer, store or app intents. File pickers started here return through the host activity, which
 * must pass their results to onActivityResultProcess. The tab stack, the current WebView and the
 * file-chooser callbacks are fragment fields shared by the bridge, both client classes and the tab
 * methods.
 */
package com.dranenix.dreamapp_android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.CLAnimationHelper;
import com.dranenix.dreamapp_android.BuildConfig;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.httpclient.HttpClient;
import com.dranenix.dreamapp_android.infobase.InfoBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding a stack of WebViews; _webView is always the one on screen, and every
 * navigation, bridge reply and toolbar action goes to it. The host activity must implement
 * OnWebViewFragmentInteractionListener, or attaching fails.
 */
public class WebViewFragment extends Fragment {
    /**
     * Static application context, set in onCreate, so the static isShopPage and both client
     * classes can reach InfoBase and resources without an Activity.
     */
    private static Context _context;
    private static final int API = Build.VERSION.SDK_INT;
    /**
     * Request codes for the three file-picker paths; onActivityResultProcess uses them to pick
     * which stored callback or script gets the result.
     */
    public static int WEBVIEW_FRAGMENT_REQ_CODE = 1992;
    public static int WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP = 1999;
    public static int WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX = 1997;
    /**
     * One background thread shared by every instance; onPageFinished uses it to send auto-push
     * events three seconds after a match.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * URL of the last finished page; onPageFinished compares against it so that reloading the same
     * URL does not schedule a second auto-push.
     */
    private String __finishedURL;

    private OnWebViewFragmentInteractionListener mListener;

    public interface OnWebViewFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void onWebViewDraw(Canvas canvas);
    }

    private myWebChromeClient commonWebChromeClient;
    private myWebClient commonWebClient;

    public WebView _webView = null;
    private View _view = null;
    public Activity _parentActivity = null;
    private LinearLayout _toolbarLayout = null;
    private FrameLayout _tabbedToolbarLayout = null;

    private View mCustomView;
    private WebChromeClient.CustomViewCallback _customViewCallback;
    private FrameLayout _customViewContainer;
    private FrameLayout _webViewLayout = null;

    /**
     * Counts history updates between a page start and its finish; shouldOverrideUrlLoading resets
     * it once the previous page has finished.
     */
    public int mRedirectedCount = 0;

    /**
     * Does nothing before onCreateView has found the WebView.
     */
    public void loadURL(String URLString) {
        if (_webView != null) {
            _webView.loadUrl(URLString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the application context so that it stays valid after the activity is gone.
        _context = getActivity().getApplicationContext();
        // The tab stack must exist before onCreateView, which adds the layout's WebView as its
        // first entry.
        _webViewStack = new ArrayList<WebView>();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // These two client instances serve only the layout's WebView; openTab gives each new tab
        // its own.
        commonWebChromeClient = new myWebChromeClient(_context.getApplicationContext());
        commonWebClient = new myWebClient(_context);

        // An existing WebView is kept when the view is inflated again.
        if (_webView == null) {
            _webView = (WebView)_view.findViewById(R.id.webView);
        }

        if (_webView != null) {

            setupDefaultWebViewSettings(_webView);

            _webView.setWebChromeClient(commonWebChromeClient);
            _webView.setWebViewClient(commonWebClient);

            // The bridge is added after the clients are set; each bridge method checks the page
            // origin against the URL that this view's onPageStarted stores as its tag.
            addJavascriptInterface(_webView);

            if (Build.VERSION.SDK_INT >= KITKAT) {
                // Remote debugging of web contents only in debug builds.
                WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            }
        }

        _webViewLayout = (FrameLayout)_view.findViewById(R.id.webview_layout);
        _toolbarLayout = (LinearLayout)_view.findViewById(R.id.webview_toolbar);
        _customViewContainer = (FrameLayout)_view.findViewById(R.id.custom_view);

        _tabbedToolbarLayout = (FrameLayout)_view.findViewById(R.id.tabbed_toolbar);
        // Stays hidden while there is one tab; setTitlebarHidden shows it once the stack holds two
        // or more.
        _tabbedToolbarLayout.setVisibility(View.GONE);


        // The first WebView becomes the bottom of the stack, so closeTab can never remove it while
        // it is the only entry.
        _webViewStack.add(_webView);

        _tabCloseButton = (ImageButton)_view.findViewById(R.id.tab_close_btn);
        // The listener reads _webView when it is clicked, so it closes whichever tab is current at
        // that moment.
        _tabCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTab(_webView);
            }
        });

        return _view;
    }

    /**
     * Applies the shared settings to the layout's WebView and to every tab that openTab creates.
     * Multiple-window support lets WebChromeClient.onCreateWindow fire, while windows that scripts
     * try to open without a user gesture are not opened.
     */
    public void setupDefaultWebViewSettings(WebView _webView) {
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        _webView.getSettings().setSupportMultipleWindows(true);
        // Wide viewport plus overview mode loads a page zoomed out to fit its width on the screen.
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setLoadWithOverviewMode(true);

        // Geolocation data is stored under the app's private files directory.
        _webView.getSettings().setGeolocationDatabasePath(_context.getFilesDir().getPath());

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);

        _webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Pages that do not declare a charset are decoded with this fixed encoding.
        _webView.getSettings().setDefaultTextEncodingName("euc-kr");

        // Matches API 17, 18 and 19 only (greater than 16, at most 19); on those versions the
        // cache is not used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * True when the page that the web view last started (its tag, set by onPageStarted) has the
     * shop URL's origin: scheme, host and port.
     */
    private static boolean isShopPage(WebView webView) {
        String shopURL = InfoBase.sharedInstance(_context).shopURL();
        if (shopURL == null || !(webView.getTag() instanceof String)) {
            return false;
        }
        Uri shop = Uri.parse(shopURL);
        Uri page = Uri.parse((String) webView.getTag());
        return shop.getScheme().equalsIgnoreCase(page.getScheme()) && shop.getHost().equalsIgnoreCase(page.getHost())
                && shop.getPort() == page.getPort();
    }

    /**
     * The bridge answers only the shop's own pages; other pages' calls are ignored.
     */
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(final WebView webView) {
        // Each method of this bridge is called by page JavaScript on a background thread, not the
        // main thread.
        Object defaultInterface = new Object() {
            @JavascriptInterface
            public void onData(final String value) {
                // Parses the value the injected order script passes; an object with "oid" is saved
                // together with the pgSource chosen by the last matching URL pattern. Anything
                // else, including text that is not JSON, makes the page send its own HTML back
                // through onGetHtml.
                if (!isShopPage(webView)) {
                    return;
                }
                Log.d("webViewFragment", value);

                try {
                    JSONObject orderInfo = new JSONObject(value);

                    if (orderInfo.has("oid")) {
                        orderInfo.put("pg_source", pgSource);
                        InfoBase.sharedInstance(_context).registerOrderInfo(orderInfo);
                    } else {
                        injectParseFailedScript();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    injectParseFailedScript();
                }

            }

            @JavascriptInterface
            public void onFileInput(String inputId) {
                if (!isShopPage(webView)) {
                    return;
                }
                // A null id or the text "undefined" starts no picker; otherwise the id is kept so
                // the picked image can be sent back to that input after the result arrives.
                if (inputId != null && !"undefined".equals(inputId)) {
                    fileUploadFixInputId = inputId;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    // Started from the activity, so the result reaches the activity's
                    // onActivityResult and must be passed on to onActivityResultProcess.
                    getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX);
                }
            }

            @JavascriptInterface
            public void onGetHtml(String value) {
                if (!isShopPage(webView)) {
                    return;
                }
                // Receives the page HTML that injectParseFailedScript sends and hands it to
                // InfoBase as a parse failure.
                InfoBase.sharedInstance(_context).registerParseFail(value);
            }
        };

        // Page scripts reach the object above as window.android.
        webView.addJavascriptInterface(defaultInterface, "android");

        // Removes the bridge that some older WebView versions add by default under this name.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }


    @Override
    public void onDestroy() {
        // Every tab, not just the visible one, is destroyed with the fragment.
        for (WebView webView : _webViewStack) {
            webView.destroy();
        }
        _webView = null;
        _parentActivity = null;
        _view = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only the current tab; hidden tabs keep running.
        _webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        _webView.onResume();
    }

    /**
     * Chrome client used for every tab: dialogs, popup windows turned into tabs, full-screen
     * custom views, progress, and file choosers.
     */
    public class myWebChromeClient extends WebChromeClient {
        private Context ctx;

        @SuppressLint("AddJavascriptInterface")
        public myWebChromeClient(Context context) {
            ctx = context;
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells WebView the app shows the alert itself; the dialog cannot be
            // cancelled, so the page waits until OK calls confirm.
            AlertDialog d =
                    new AlertDialog.Builder(ctx)
                            .setTitle(" ")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create();
            // The window type is set before show so the dialog can be displayed from the context
            // passed to this client.
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            d.show();
            return true;
        }


        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms and Cancel cancels, which the page sees as true or false from confirm().
            AlertDialog d =
                    new AlertDialog.Builder(ctx)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    }).create();
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            d.show();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The user decides for each origin that asks.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.geolocation_prompt, origin))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The last argument is false, so the choice is not kept and
                                    // the same origin is asked again on its next request.
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                    .setCancelable(false)
                    .show();
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
             // A window requested by the page becomes a new tab; handing it back through the
             // transport message lets WebView load the popup into it.
             WebView newWebView = openTab();
             WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
             transport.setWebView(newWebView);
             resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A page closing its own window closes that tab; closeTab ignores the request when
            // only one tab is left.
            closeTab(window);
            super.onCloseWindow(window);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The rotation flag is set before the check below, so it is set even when a second
            // view is refused.
            InfoBase.sharedInstance(_context).rotationAllowed = true;
            // Only one custom view is shown at a time; a second request is ended at once through
            // its callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            // Hides the current WebView and puts the custom view (such as full-screen video) in
            // its place, then lets the sensor pick the orientation.
            _webView.setVisibility(View.GONE);

            _customViewContainer.setVisibility(View.VISIBLE);
            _customViewContainer.addView(view);
            _customViewCallback = callback;

            _parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        @Override
        public void onHideCustomView() {
            InfoBase.sharedInstance(_context).rotationAllowed = false;
            super.onHideCustomView();

            // Nothing else to undo when no custom view was shown.
            if (mCustomView == null) {
                return;
            }

            _webView.setVisibility(View.VISIBLE);
            _customViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            _customViewContainer.removeView(mCustomView);
            // Tells WebView the custom view is gone, after removing it from the container, then
            // forces portrait again.
            _customViewCallback.onCustomViewHidden();

            mCustomView = null;

            _parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (_parentActivity == null) {
                return;
            }

            // Drives one shared progress bar and title for all tabs, with the title read from the
            // current tab rather than from the view reporting progress.
            ProgressBar pg = (ProgressBar) _view.findViewById(R.id.webview_progressbar);

            pg.setProgress(newProgress);
            // At 100 the bar fades out; at any lower value it fades back in if it had been hidden.
            if(newProgress == 100) {
                CLAnimationHelper helper = new CLAnimationHelper();
                helper.fadeOut(pg, new AlphaAnimation(1, 0));
            }
            else if (pg.getVisibility() == View.GONE) {
                CLAnimationHelper helper = new CLAnimationHelper();
                helper.fadeIn(pg);
            }

            TextView titleView = (TextView) _view.findViewById(R.id.tab_title_text);
            titleView.setText(_webView.getTitle());
        }


        /**
         * These openFileChooser overloads are not overrides: older WebView versions find them by
         * signature. Their pick returns under WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP to the
         * callback stored in mUploadMessage.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {}

        /**
         * This overload limits the pick to images, while the three-argument one accepts any type.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // A pending callback is answered with null first, so the earlier request finishes
            // before this one replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when an app can take the capture intent and a file for
            // the photo could be made.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(1+"", "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored with a "file:" prefix so onActivityResultProcess can turn it straight
                    // into a Uri when the camera returns no data.
                    mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The main picker selects images; the camera intent, when present, is added as an
            // extra choice in the same chooser.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                // An empty array keeps EXTRA_INITIAL_INTENTS valid when there is no camera choice.
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            getActivity().startActivityForResult(chooserIntent, WEBVIEW_FRAGMENT_REQ_CODE);

            // Returning true tells WebView that mFilePathCallback will be answered later, in
            // onActivityResultProcess.
            return true;
        }
    }

    /**
     * Makes an empty .jpg in the public Pictures directory for the camera to write to; the name
     * starts with "JPEG_", then the time as yyyyMMdd_HHmmss and an underscore, and createTempFile
     * adds random digits. An IOException is caught here, so the caller gets null instead.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageFileName,  /* prefix */".jpg",/* suffix */storageDir /* directory */);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * Web client used for every tab: it sets cookies at page start, routes links, and runs the
     * URL-driven hooks at page finish.
     */
    public class myWebClient extends WebViewClient {
        private Context ctx;

        /**
         * True while no page is loading; onPageStarted clears it and onPageFinished sets it, so it
         * marks history updates that happen mid-load.
         */
        boolean mIsPageFinished = true; //mIsPageFinished indicates redirect page.

        public myWebClient(Context context) {
            ctx = context;
            Log.d("webClient", "new ");
        }

        /**
         * Uses Lollipop-only settings on the current tab; on older platforms the missing methods
         * throw NoSuchMethodError, after which the fragment stops trying.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void setAllowCookies() {
            if (allowCookies_stopTrying) {
                return;
            }
            try {
                _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(_webView , true);
            } catch (NoSuchMethodError e) {
                allowCookies_stopTrying = true;
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // A form re-post is always resent, and the user is told by a toast.
            resend.sendToTarget();
            Toast.makeText(_context, R.string.resubmit_form, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            mIsPageFinished = false;
            // The page that the "android" bridge checks its calls against.
            view.setTag(url);

            Log.d("WebFrag", "pageStarted: " + url);

            Date expdate = new Date();
            // Expiry is one hour ahead: 1 × 1000 × 60 × 60 = 3,600,000 ms.
            expdate.setTime(expdate.getTime() + (1 * 1000 * 60 * 60)); // 1시간

            // The US locale keeps month names in English and GMT keeps the time zone fixed,
            // whatever the device settings.
            DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            CookieManager cookieManager = CookieManager.getInstance();

            String cookieString = "dreamapp_didpop=yes;"
                    + "expires=" + df.format(expdate);
            // Five cookies are set for the URL being loaded, each with the same one-hour expiry,
            // so the site can see the app, the platform, the device ID and the shop key.
            cookieManager.setCookie(url, cookieString);

            cookieString = "dreamapp_apps=yes;"
                    + "expires=" + df.format(expdate);
            cookieManager.setCookie(url, cookieString);

            cookieString = "dreamapp_platform=android;"
                    + "expires=" + df.format(expdate);
            cookieManager.setCookie(url, cookieString);

            cookieString = "dreamapp_device_code=" + InfoBase.sharedInstance(_context).adID + ";"
                    + "expires=" + df.format(expdate);
            cookieManager.setCookie(url, cookieString);

            cookieString = "dreamapp_shop_key=" + InfoBase.sharedInstance(_context).shopKey() + ";"
                    + "expires=" + df.format(expdate);
            cookieManager.setCookie(url, cookieString);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A new link after a finished page starts a new redirect count.
            if (mIsPageFinished) {
                mRedirectedCount = 0;
            }

            Log.d("WebFrag", "sOURL: " + url);

            String protocol = null;
            String path  = null;
            String host = null;
            // On a URL that cannot be parsed, scheme, path and host stay null.
            try {
                URI to_uri = new URI(url);
                protocol = to_uri.getScheme();
                path = to_uri.getPath();
                host = to_uri.getHost();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (url.contains("http://m2/index.php") || url.contains("https://m/index.php")) {
                String orgURL = view.getOriginalUrl();
                try {
                    URI orgUrl_uri = new URI(orgURL);
                    String domain = orgUrl_uri.getHost();

                    view.loadUrl(protocol + "://" + domain + path);

                    return false;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            // Links to this host open outside the app, and the WebView does not load them.
            if (url.contains("goto.kakao.com")) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                return true;
            }
            // Phone links open the dialer with the number filled in, without placing the call.
            if (url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            }
            else if (url.startsWith("kakaostory:")) {
                return true;
            }
            else if (url.startsWith("kakaoplus:")) {
                return true;
            }
            else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            }
            else if (url.startsWith("market:")) {
                // Store links open the store app; with none installed the link is dropped.
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                marketLaunch.setData(Uri.parse(url));
                try {
                    startActivity(marketLaunch);
                } catch (ActivityNotFoundException e) {
                    // No app store on this device.
                    e.printStackTrace();
                }

                return true;
            }
            else if (url.startsWith("about:")) {
                return true;
            }
            else {
                // ---------------------------------------
                //   URL 별 분기 방법
                //   마켓을 호출 하는 경우
                // ---------------------------------------

                Intent intent = null;
                try {
                    // Any other scheme is read as an intent URI; adding BROWSABLE and clearing
                    // component and selector makes the intent resolve by action, data and
                    // categories.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Log.e("INIPAYMOBILE", "INIPAYMOBILE, ActivityNotFoundException INPUT >> " + url);
                        Log.e("INIPAYMOBILE", "INIPAYMOBILE, uri.getScheme()" + intent.getDataString());

                        // 인증 화면에서 ActivityNotFoundException 발생 시 처리해야하는 루틴
                        if (url.startsWith("ispmobile://")) {
                            return false;
                        }
                        else if (intent.getDataString().startsWith("hdcardappcardansimclick://")) {//현대앱카드설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 현대앱카드설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("shinhan-sr-ansimclick://")) {//신한카드앱설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 신한카드앱설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("mpocket.online.ansimclick://")) {//삼성카드앱설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 삼성카드앱설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("lottesmartpay://")) {//롯데카드앱설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 롯데카드앱설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("kb-acp://")) {//KB카드앱설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, KB카드앱설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("hanaansim://")) {//하나카드앱설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 하나카드앱설치 ");
                            return false;
                        }
                        else if (intent.getDataString().startsWith("droidxantivirusweb")) {
                            Log.d("<INIPAYMOBILE>", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");
                            Intent hydVIntent = new Intent(Intent.ACTION_VIEW);
                            hydVIntent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                            startActivity(hydVIntent);
                        }
                        else if (url.startsWith("intent://")) {
                            Log.d("<INIPAYMOBILE>", "Custom URL (intent://) 로 인입될시 마켓으로 이동되는 예외 처리: ");
                            try {
                                Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                                String packageNm = excepIntent.getPackage();
                                Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + packageNm);

                                excepIntent = new Intent(Intent.ACTION_VIEW);

                                excepIntent.setData(Uri.parse("market://search?q=" + packageNm));

                                startActivity(excepIntent);

                            } catch (URISyntaxException | ActivityNotFoundException e1) {
                                Log.e("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + e1);
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // True here means WebView itself never loads the URL, whether the intent started
                // or not.
                return true;
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

            // Counts each history entry added before the page finishes, such as a chain of
            // redirects.
            if (!mIsPageFinished) {
                mRedirectedCount++;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, and no prompt is shown.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set before the null checks so that a finished load is recorded even when the view or
            // title is gone.
            mIsPageFinished = true;
            if (view == null) {
                return;
            }

            if (_view == null) {
                return;
            }

            TextView titleView = (TextView) _view.findViewById(R.id.tab_title_text);

            if (titleView == null) {
                return;
            }

            // The title comes from the current tab, even when the finishing page is in another
            // tab.
            titleView.setText(_webView.getTitle());

            CookieManager cookieManager = CookieManager.getInstance();
            String _cookie = cookieManager.getCookie(url);

            setAllowCookies();


            // Only acts on API 19.
            injectFileInputFixScript(view, url);

            InfoBase ib = InfoBase.sharedInstance(_context);

            JSONObject orderParseMap = ib.orderParseMap();
            JSONArray autoPushUrlMap = ib.autoPushUrlMap();

            if (autoPushUrlMap != null) {
                // Each finished URL triggers at most one auto-push, and reloading the same URL
                // (case ignored) triggers none.
                if (__finishedURL == null || !__finishedURL.equalsIgnoreCase(url)) {


                    // The first entry whose "p_auto_url_part" is a substring of the URL wins;
                    // entries missing either field are skipped.
                    for (int i = 0; i < autoPushUrlMap.length(); i++) {

                        String uriPattern_ = null;
                        String pushIdentifier_ = null;

                        try {
                            JSONObject patternObj = autoPushUrlMap.getJSONObject(i);
                            uriPattern_ = patternObj.getString("p_auto_url_part");
                            pushIdentifier_ = patternObj.getString("p_push_idn");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        if (uriPattern_ != null && url.contains(uriPattern_)) {
                            if (pushIdentifier_ != null) {
                                final String pi = pushIdentifier_;

                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        ib.sendAutoPushUrlEvent(pi);
                                    }
                                };
                                // Sent on the background worker three seconds later, so the page
                                // load is not held up by the network call.
                                worker.schedule(task, 3, TimeUnit.SECONDS);
                                __finishedURL = url;
                                break;
                            }
                        }
                    }
                }

            }

            // Order parsing stops for good in this fragment once the map lacks "uri_pattern" or
            // "inject_script_path".
            if (orderParseMap != null && !urlPattern_stopTrying) {
                JSONArray extra = null;

                try {
                    // "extra" is optional; when it is missing, only the default pattern is tried.
                    extra = orderParseMap.getJSONArray("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String uriPattern = null;
                String parseJsURL = null;


                try {
                    uriPattern = orderParseMap.getString("uri_pattern");
                    parseJsURL = ib.apiURL() + "/" + orderParseMap.getString("inject_script_path");
                } catch (JSONException e) {
                    e.printStackTrace();
                    urlPattern_stopTrying = true;

                    // Returning here also skips the __finishedURL update below.
                    super.onPageFinished(view, url);

                    return;
                }

                if (uriPattern != null) {
                    // The main pattern always injects with source "Default".
                    tryToInjectRevenueScript(url, uriPattern, parseJsURL, "Default");
                }

                if (extra != null && extra.length() > 0) {
                    // Each extra entry has its own pattern, script and source; more than one
                    // pattern can match and inject on the same page.
                    for (int i = 0; i < extra.length(); i++) {
                        String extraUriPattern = null;
                        String extraParseJsURL = null;
                        String extraPGSource = null;

                        try {
                            JSONObject extraMapItem = extra.getJSONObject(i);
                            extraUriPattern = extraMapItem.getString("uri_pattern");
                            extraParseJsURL = ib.apiURL() + "/" + extraMapItem.getString("inject_script_path");
                            extraPGSource = extraMapItem.getString("pg_source");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (extraUriPattern != null) {
                            tryToInjectRevenueScript(url, extraUriPattern, extraParseJsURL, extraPGSource);
                        }
                    }
                }
            }

            // Remembered for the next onPageFinished, so the auto-push check can tell a repeat of
            // the same URL.
            __finishedURL = url;

            super.onPageFinished(view, url);
        }
    }

    // Injections Methods
    private String pgSource = "Default";
    /**
     * Both flags are fragment fields, so a failure seen by one tab's client stops the attempts in
     * every tab.
     */
    private Boolean urlPattern_stopTrying = false;
    private Boolean allowCookies_stopTrying = false;

    /**
     * On a substring match the source is stored, then the script text is fetched asynchronously;
     * on success it is injected into the current tab, and a failure does nothing.
     */
    public void tryToInjectRevenueScript(String url, String uriPattern, String parseJsURL, String extraPGSource ) {

        if (url.contains(uriPattern)) {
            pgSource = extraPGSource;

            HttpClient client = new HttpClient(_context);
            client.getHttpData(parseJsURL, new HttpClient.HttpClientCallback() {
                @Override
                public void onHttpClientFinished(String result) {
                    injectRevenueScript(result);
                }

                @Override
                public void onHttpClientFailed(String reason) {

                }
            });
        }
    }

    // Work Around Methods
    private String fileUploadFixInputId;
    /**
     * The script is added by a javascript: URL into the current tab's head; it is meant to report
     * file inputs through android.onFileInput.
     */
    public void injectFileInputFixScript(WebView view, String url) {
        if (Build.VERSION.SDK_INT == KITKAT) {
            String jsSource = "http://static.example/js/fileinput_1.0.js";
            _webView.loadUrl(
                    "javascript:(function(){"
                            +"var e=document.createElement(\"script\");"
                            +"e.type=\"text/javascript\","
                            +"e.src=\'"+jsSource+"\',"
                            +"document.getElementsByTagName(\"head\")[0].appendChild(e)"
                            +"})()"
            );
        }
    }

    /**
     * Posted to the main thread because bridge methods run on a background thread and WebView
     * calls must run on the main thread. The page sends its whole html element to onGetHtml.
     */
    public void injectParseFailedScript() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl("javascript:android.onGetHtml( (function(){return '<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'})() )");
            }
        });
    }

    private static final int KITKAT = Build.VERSION_CODES.KITKAT;
    /**
     * The fetched text is placed as the argument of android.onData, so it must be a JavaScript
     * expression whose value the bridge can parse as JSON. Example: text {oid:1} produces
     * javascript:android.onData({oid:1}).
     */
    public void injectRevenueScript(final String javascript) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl("javascript:android.onData("+ javascript +")");
            }
        };

        // Runs at once on the calling thread, which is the thread the HttpClient callback runs on.
        task.run();
    }

    // File Upload
    private ValueCallback mUploadMessage = null;

    /**
     * Callback for onShowFileChooser; it must get exactly one answer, null when nothing was
     * picked.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    private String mCameraPhotoPath;

    private File mTempFile = null;

    /**
     * Must be called by the host activity with its activity results; each request code feeds only
     * the callback or script that started it.
     */
    public void onActivityResultProcess(final int requestCode, final int resultCode, final Intent data) {

        if(requestCode == WEBVIEW_FRAGMENT_REQ_CODE) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                // A camera capture writes to EXTRA_OUTPUT and returns no data, so the stored photo
                // path is used; a picked file comes back as the data string.
                if (data == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[] { Uri.parse(mCameraPhotoPath) };
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                }
            }

            // Cancelled or failed picks send null, which ends the page's file request with no
            // file.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(results);
            }
            mFilePathCallback = null;
        }

        if(requestCode == WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP) {
            Uri result = null;

            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }

            // Nothing to answer when no older-style request is waiting.
            if (mUploadMessage == null) return;
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

        if (requestCode == WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX) {

            if (resultCode == Activity.RESULT_OK) {
                // Only for a successful pick; the image is decoded and re-encoded as JPEG at
                // quality 100.
                String imagesType = data.getType();
                Uri theImageUri = data.getData();
                final Uri finalTheImageUri = theImageUri;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {


                        Bitmap theBitmap = null;
                        try {
                            theBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), finalTheImageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (theBitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            theBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                            // Becomes a data URL and goes to the page function with the stored
                            // input id as a selector. Example: id "photo" gives "#photo".
                            encodedImage = "data:image/jpg;base64," + encodedImage;
                            _webView.loadUrl("javascript:Dreamapp.kitkatFileFix.didSelectFileInput(\"#"+ fileUploadFixInputId +"\",\"" + encodedImage +"\");");
                        }
                    }
                });

                Log.d("WebViewFrag", "FileChoose Done ");
            }
        }
    }

    public void onBack() {
        // Navigation acts only on the current tab, and does nothing at either end of its history.
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    public void onForward() {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    public void onHome() {
        // Home reloads the shop URL in the current tab; with no shop URL it does nothing.
        if (InfoBase.sharedInstance(_context).shopURL() != null) {
            _webView.loadUrl(InfoBase.sharedInstance(_context).shopURL());
        }
    }

    public void onRefresh() {
        _webView.reload();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the activity does not implement the listener, and the rethrow
            // adds the activity to the message.
            mListener = (OnWebViewFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is no longer referenced.
        mListener = null;
    }

    Animation toolbarTranslation;
    public String currentWebViewURL() {
        return _webView.getUrl();
    }

    public void showToolbar() {
        // Puts the toolbar at the bottom and ends the web area where it starts. Example: view
        // bottom 1920 and toolbar height 144 give 1776 for both.
        int viewBottom = _view.getBottom();
        int toolbarHeight = _toolbarLayout.getBottom() - _toolbarLayout.getTop();

        int expectedPosition = viewBottom - toolbarHeight;

        _toolbarLayout.setY(expectedPosition);

        _webViewLayout.setBottom(expectedPosition);
    }

    int previousPosition = 0;
    public void doScrollAction(int l, int t) {
    }

    /**
     * Any running toolbar animation is cancelled first. With true the toolbar moves to viewBottom
     * minus its height; with false it moves to viewBottom, below the visible area.
     */
    private void animateToolbar (boolean hide) {
        if (toolbarTranslation != null) {
            toolbarTranslation.cancel();
            toolbarTranslation = null;
        }

        int viewBottom = _view.getBottom();
        int toolbarHeight = _toolbarLayout.getBottom() - _toolbarLayout.getTop();

        if (hide) {
            toolbarTranslation = new TranslateAnimation(0, 0, _toolbarLayout.getY(), viewBottom - toolbarHeight);
        } else {
            toolbarTranslation = new TranslateAnimation(0, 0, _toolbarLayout.getY(), viewBottom);
        }

        toolbarTranslation.setDuration(500);
        // Keeps the toolbar at the end position after the 500 ms run.
        toolbarTranslation.setFillAfter(true);


        _toolbarLayout.startAnimation(toolbarTranslation);
    }

    //Tabs
    public ArrayList<WebView> _webViewStack = null;
    private ImageButton _tabCloseButton = null;

    public void applyTheme() {
        // An empty theme color leaves the toolbar as it is; other values go through
        // Color.parseColor, for example "#FF8800".
        if (InfoBase.sharedInstance(_context).themeColor().length() > 0) {
            _toolbarLayout.setBackgroundColor(Color.parseColor(InfoBase.sharedInstance(_context).themeColor()));
        }
    }

    public void setToolbarHidden(boolean yn) {
        if (yn) {
            _toolbarLayout.setVisibility(View.GONE);
        } else {
            _toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setTitlebarHidden(boolean b) {
        // The tab bar stays hidden with fewer than two tabs, even when false is passed.
        if (b || (_webViewStack.size() < 2) ) {
            _tabbedToolbarLayout.setVisibility(View.GONE);
        } else {
            _tabbedToolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a tab, slides it in over the current one and makes it current. The old tab fades and
     * then turns INVISIBLE, but stays in the layout and stack so closeTab can show it again.
     */
    public WebView openTab() {

        final WebView newWebView = new WebView(getActivity());
        final WebView oldWebView = _webView;

        _webViewLayout.addView(newWebView);

        // Starts 100 px beyond the right edge and slides to place in 300 ms.
        Animation anim = new TranslateAnimation(_view.getWidth()+100, 0, 0f, 0f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setStartOffset(0);
        anim.setDuration(300);
        newWebView.startAnimation(anim);

        Animation fadeOutOW = new AlphaAnimation(1, 0);
        fadeOutOW.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOutOW.setStartOffset(0);
        fadeOutOW.setDuration(300);
        fadeOutOW.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                oldWebView.setVisibility(View.INVISIBLE);
            }
        });
        oldWebView.startAnimation(fadeOutOW);

        // Each new tab gets the shared settings, its own bridge and its own pair of clients.
        setupDefaultWebViewSettings(newWebView);
        addJavascriptInterface(newWebView);
        newWebView.setWebChromeClient(new myWebChromeClient(_context));
        newWebView.setWebViewClient(new myWebClient(_context));

        newWebView.setClickable(true);

        // Set before the stack push, so later calls such as onProgressChanged already target the
        // new tab.
        _webView = newWebView;

        _webViewStack.add(newWebView);

        setTitlebarHidden(false);

        TextView tabTitleText = (TextView)_view.findViewById(R.id.tab_title_text);

        tabTitleText.setText("");

        TextView countView = (TextView)_view.findViewById(R.id.tab_cnt_text);

        // The counter shows the number of tabs, e.g. "2" after the first new tab.
        String str = String.format("%d", _webViewStack.size());
        countView.setText(str);

        return newWebView;
    }

    /**
     * A lone tab is never closed. The tab slides out to the right, and when the animation ends it
     * is removed and torn down, and the last tab left in the stack becomes current. Example:
     * closing C from A, B, C leaves B current.
     */
    public void closeTab(final WebView webView) {
        int s = _webViewStack.size();
        if (s > 1) {

            Animation anim = new TranslateAnimation(0f, _view.getWidth()+100, 0f, 0f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(0);
            anim.setDuration(300);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removed from the stack and layout first, so the stack no longer refers to a
                    // destroyed view.
                    _webViewStack.remove(webView);
                    _webViewLayout.removeView(webView);

                    if (webView != null) {
                        // Clients are detached before the teardown load, so about:blank fires no
                        // page callbacks.
                        webView.setWebViewClient(null);
                        webView.setWebChromeClient(null);
                        webView.stopLoading();
                        webView.clearHistory();
                        webView.clearCache(true);
                        webView.loadUrl("about:blank");
                        webView.onPause();
                        webView.destroy();
                        webView.removeAllViews();
                    }

                    // Back to one tab, so the tab bar is hidden again.
                    if (_webViewStack.size() == 1) {
                        setTitlebarHidden(true);
                    }

                    TextView tabTitleText = (TextView)_view.findViewById(R.id.tab_title_text);
                    tabTitleText.setText("");

                    TextView countView = (TextView)_view.findViewById(R.id.tab_cnt_text);
                    String str = String.format("%d", _webViewStack.size());

                    countView.setText(str);

                    _webView = _webViewStack.get(_webViewStack.size()-1);
                    // The new current tab may still be INVISIBLE from openTab, so it is shown and
                    // faded in.
                    _webView.setVisibility(View.VISIBLE);


                    Animation fadeInOW = new AlphaAnimation(0, 1);
                    fadeInOW.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeInOW.setStartOffset(0);
                    fadeInOW.setDuration(300);

                    _webView.startAnimation(fadeInOW);
                }
            });

            webView.startAnimation(anim);
        }
    }

}
