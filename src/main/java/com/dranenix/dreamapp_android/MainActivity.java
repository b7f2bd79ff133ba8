/*
 * Runs the app's single main screen: a web view fragment that shows the shop, a drawer side menu,
 * splash and ending overlays, a bottom toolbar, and push-message list and detail fragments.
 * onCreate wires the views and starts the InfoBase requests. The getSkinInfoDone callback then
 * picks the side menu, starts the splash image, loads the shop URL, prepares the ending image and
 * sets toolbar visibility. When the splash fades, clImageViewCallback handles the launch intent
 * and unlocks orientation. Push intents, whether from onNewIntent or the local broadcast receiver,
 * go through processIntent into a PushViewFragment. The back key, the fragments' callbacks and the
 * toolbar all share the nullable fragment fields and lastPress.
 */
package com.dranenix.dreamapp_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renvetra.imageview.CLImageView;
import com.renvetra.uihelper.CLUIHelper;
import com.dranenix.dreamapp_android.fragments.MinimalPushList;
import com.dranenix.dreamapp_android.fragments.MinimalSideMenuFragment;
import com.dranenix.dreamapp_android.fragments.ModernSideMenuFragment;
import com.dranenix.dreamapp_android.fragments.PushViewFragment;
import com.dranenix.dreamapp_android.fragments.WebViewFragment;
import com.dranenix.dreamapp_android.infobase.AllowLandscapeBehavior;
import com.dranenix.dreamapp_android.infobase.BackButtonBrowsingBehavior;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity
        extends Activity
        implements WebViewFragment.OnWebViewFragmentInteractionListener,
        MinimalSideMenuFragment.OnMinimalSideMenuFragmentInteractionListener,
        ModernSideMenuFragment.OnModernSideMenuFragmentInteractionListener,
        PushViewFragment.OnFragmentInteractionListener
{
    /**
     * Used both as the logcat tag and as the source name passed to every logAppActivity call in
     * this class.
     */
    private static final String DEBUG_TAG = "MainActivity";

    public static final String PREFERENCE_NAME = "com.dranenix.dreamapp_android.preference";

    /**
     * Builds a Locale from the language code, makes it the JVM default, and pushes it into the
     * given context's resources. The Configuration is freshly created, so locale is the only field
     * set on it before it is applied.
     */
    public static void setLocale(Context context, String language) {

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

    }

    private WebViewFragment _webViewFragment = null;
    private View            _splashContainer = null;
    private CLImageView     _splashImageView = null;
    private View            _endingContainer = null;

    /**
     * Comes from the skin's "toolbar_on" value, where 1 means visible. It stays 0 until the skin
     * loads, so a return to portrait before then hides the toolbar.
     */
    private int toolbar_on;

    private CLImageView     _endingImageView = null;
    /**
     * Set to true only when the skin succeeded, has a non-empty ending_filename with
     * ending_enabled 1, and the ending image view exists. onBackPressed reads it to decide whether
     * to show the ending overlay.
     */
    private Boolean         _shouldShowEnding = false;


    private DrawerLayout _drawerLayout = null;
    /**
     * Only one of the two side menu fragments is created per skin callback: the modern one for the
     * "ModernTest" skin, the minimal one otherwise.
     */
    private MinimalSideMenuFragment _sideMenuFragment = null;
    private ModernSideMenuFragment _modernSideMenuFragment = null;
    /**
     * Non-null only while a push detail is shown. It is created by initializePushView and set back
     * to null by onPushViewFragmentInteraction.
     */
    private PushViewFragment _pushViewFragment = null;
    /**
     * Non-null only while the push list is shown. It is created by the inbox button or side menu
     * item and nulled in returnHome, and onBackPressed treats non-null as "list is open".
     */
    private MinimalPushList _pushListFragment = null;
    /**
     * Toolbar unread badge, toggled by updateBadges according to the push list manager's unread
     * count.
     */
    private FrameLayout _toolbarBadgeFrame = null;

    private int _viewID = 0;

    String SENDER_ID = "Your-Sender-ID";

    // Toolbar
    private ImageButton    backButton = null;
    private ImageButton    forwardButton = null;
    private ImageButton    refreshButton = null;
    private ImageButton    homeButton = null;
    private ImageButton    shareButton = null;
    private ImageButton    menuButton = null;
    private ImageButton    inboxButton = null;
    /**
     * Time in milliseconds of the back press that last showed the exit toast. It starts at 0, so
     * the first qualifying press always toasts, because any current time minus 0 exceeds 5000.
     */
    long lastPress;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // These flags keep the screen on and let the activity turn the screen on and appear over
        // the lock screen, dismissing the keyguard when it opens.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        _viewID = R.layout.activity_main;
        setContentView(_viewID);

        // Order matters: initFragments finds the web fragment and drawer that later code
        // dereferences, initSubviews needs the inflated layout, and initCookieSync must run before
        // onResume calls CookieSyncManager.getInstance().
        initFragments();
        initSubviews();
        initToolbar();
        initCookieSync();
        PushListManager.sharedInstance(getApplicationContext());
        // Registers this activity with the shared InfoBase. The instantiate and get calls that
        // follow each go through the same application-context instance.
        InfoBase.sharedInstance(getApplicationContext()).setMainActivity(this);
        InfoBase.sharedInstance(getApplicationContext()).instantiateAdId();
        // The outcome arrives in getSkinInfoDone, which drives the rest of startup: side menu,
        // splash, shop page, ending overlay, toolbar, push service and version check.
        InfoBase.sharedInstance(getApplicationContext()).getSkinInfo(getSkinInfoDone);
        InfoBase.sharedInstance(getApplicationContext()).getOrderParseMap();
        InfoBase.sharedInstance(getApplicationContext()).getAutoPushUrlMap();
        // Portrait is forced at start. setupAllowedOrientation may relax this only after the
        // splash has faded, according to the landscape setting.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initCookieSync()
    {
        // Creates the sync manager singleton. The getInstance() calls in onResume and onPause
        // depend on this having run first.
        CookieSyncManager.createInstance(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push receiver is registered only between onResume and onPause, so broadcasts sent
        // while the activity is paused are not handled by mReceiver.
        setReceiver();
        CookieSyncManager.getInstance().startSync();
        // Forwards the activity's resume to the web view fragment, then records a visit on every
        // resume, not just the first.
        _webViewFragment.onResume();
        InfoBase.sharedInstance(getApplicationContext()).sendVisited();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsetReceiver();
        CookieSyncManager.getInstance().stopSync();
        // Mirrors onResume: the receiver is unregistered, cookie syncing stops, and the web
        // fragment is paused.
        _webViewFragment.onPause();
    }

    @Override
    protected void onDestroy() {

        // Removes every child of the window's decor view before the field references below are
        // dropped.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();

        _webViewFragment = null;
        _splashContainer = null;
        _endingContainer = null;
        _splashImageView = null;
        _drawerLayout = null;
        _sideMenuFragment = null;
        _pushListFragment = null;
        _pushViewFragment = null;
        _toolbarBadgeFrame = null;

        backButton = null;
        forwardButton = null;
        refreshButton = null;
        homeButton = null;
        shareButton = null;
        menuButton = null;

        Log.i(DEBUG_TAG, "Main Activity is Destroyed");

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _webViewFragment.setToolbarHidden(true);
            _webViewFragment.setTitlebarHidden(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            _webViewFragment.setToolbarHidden(toolbar_on == 1? false : true);
            _webViewFragment.setTitlebarHidden(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(DEBUG_TAG, "activityResult : " + requestCode);

        // Only results for the web fragment's three request codes are handed to it. Every result,
        // handled or not, still goes on to super.
        if (requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE || requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX || requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP)
        {
            _webViewFragment.onActivityResultProcess(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // 이상이 아니면 뒤로 가기가 눌린 경우 처리함.
        // 1. 만약 스플래시 화면이 나와있으면 처리하지 않음.
        if(_splashContainer.getVisibility()!=View.VISIBLE)
        {
            // splash가 사라졌다는 것은 쇼핑몰이 로딩되었다는 뜻.
            // 일단 쇼핑몰이 로딩된 상태에서의 버튼 작업 순서를 결정한다.

            if(_pushViewFragment != null && _pushViewFragment.fragment_status == PushViewFragment.STATUS_ACTIVE)
            {
                _pushViewFragment.dismissPushViewFragment();
                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"BackButton:dismissPushView");
                return;
            }

            // This check depends on _pushListFragment being set back to null when the list goes
            // away, as returnHome does. Otherwise every back press would keep calling
            // dismissPushList.
            if(_pushListFragment != null)
            {
                _pushListFragment.dismissPushList();
                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"BackButton:dismissPushList");
                return;
            }

            if (_drawerLayout.isDrawerOpen(findViewById(R.id.minimal_drawer_view)))
            {
                _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"BackButton:dismissSideMenu");
                return;
            }

            // Web history is used first only when the behavior is rollback. Otherwise the back key
            // goes straight to closing tabs.
            if (InfoBase.sharedInstance(getApplicationContext()).getBackButtonBrowsingBehavior() == BackButtonBrowsingBehavior.rollback)
            {
                // try rollback if it can
                if (_webViewFragment._webView.canGoBack())
                {
                    _webViewFragment.onBack();
                    return;
                }
            }
            
            // The last remaining tab is never closed here. With one tab left, the press falls
            // through to the ending and exit handling.
            if (_webViewFragment._webViewStack.size() > 1)
            {
                // there are more than one page opened
                _webViewFragment.closeTab(_webViewFragment._webView);
                return;
            }
            
            // 이 위로는 각종 탭을 처리하는 과정.. 즉 탭 딸린 스플래시 페이지는 신경써줄 필요가 없다.

            // 모든 탭이 닫힌이후부터는 각종 스플래시 화면이 보임을 고려해야 한다.
            // 모든 탭이 닫힌 이후에는 종료 등을 처리해야 한다.

            JSONObject object = InfoBase.sharedInstance(getApplicationContext()).skinInfo();
            try {
                // No skin yet (its request failed): no ending to show.
                int ending_enabled = object == null ? 0 : object.getJSONObject("data").getInt("ending_enabled");

                // With the ending enabled and prepared, back presses alternate: one shows the
                // overlay and logs the entry, the next hides it. Neither reaches the toast below,
                // so in that state leaving goes through the overlay's accept button.
                if (ending_enabled==1)
                {
                    // ending enabled type ... 이때는 앤딩 여부에 따라 화면의 동작이 달라진다.
                    // 앤딩이 있으면 일단 해야할 권장사항을 처리해야 함. 즉 앤딩 보여줘야 하는 상태인지 여부
                    if (_endingContainer.getVisibility() == View.VISIBLE)
                    {
                        // 앤딩이 보이는 상태면 또 보이라 할 필요가 없이 사라지면 끝남..
                        _endingContainer.setVisibility(View.GONE);
                        return;
                    }
                    else
                    {
                        // 앤딩이 안보이는 상태면 앤딩을 보여주고 진입 로그를 기록한다.
                        if (_shouldShowEnding) {
                            _endingContainer.setVisibility(View.VISIBLE);
                            InfoBase.sharedInstance(getApplicationContext()).logEntryEnding();
                            return;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 여기로 도달할 때까지 앤딩이 보이는 경우가 아니거나, 앤딩패턴이 아닌 경우
            // 두 번 연속으로 누르면 종료하는 처리를 해준다.

            long currentTime = System.currentTimeMillis();

            // Example: with lastPress 0, a press at t=10000 gives 10000 > 5000, so the toast shows
            // and lastPress becomes 10000. A press at t=13000 gives 3000, which exits; a press at
            // t=16000 instead gives 6000, which toasts again and resets lastPress.
            if (currentTime - lastPress > 5000){
                Toast.makeText(getApplication().getBaseContext(), "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
                lastPress = currentTime;

            } else{
                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"BackButton:exitApplication");
                // Loading is stopped before finishing so the current page load ends with the
                // activity.
                _webViewFragment._webView.stopLoading();
                this.finish();
            }

        }
    }

    // App Update Dialog
    public void showAppUpdateDialog()
    {
        // A non-cancelable dialog, so the user must choose one of the two buttons. OK tries the
        // store app's market: URI first and falls back to the store's web page when no app can
        // handle that URI. Both choices are logged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(R.string.update_app)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final String appPackageName = getPackageName();
                                try {
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"MainActivity:showAppUpdateDialog:YES:");
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                dialog.cancel();
                                InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"MainActivity:showAppUpdateDialog:NO:");
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called only from the splash fade-out handlers. Full sensor rotation is allowed when the
     * behavior is allow; otherwise the portrait lock set in onCreate is re-applied.
     */
    private void setupAllowedOrientation()
    {
        if (InfoBase.sharedInstance(getApplicationContext()).getAllowLandscapeBehavior() == AllowLandscapeBehavior.allow)
        {
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else
        {
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Receives InfoBase's completion for the skin request. The function name is compared
     * case-insensitively, and only a successful getSkinInfo does the setup. Any other outcome logs
     * an error and hides the splash.
     */
    protected InfoBase.InfoBaseCallback getSkinInfoDone = new InfoBase.InfoBaseCallback(){

        @Override
        public void onFunctionDone(String function_name, boolean success)
        {
            if (function_name.equalsIgnoreCase("getSkinInfo") && success)
            {
                JSONObject skinInfo = InfoBase.sharedInstance(getApplicationContext()).skinInfo();
                // If the skin JSON is null or has no "success" key, all of the skin-driven setup
                // is skipped. The theme, push service, push list load and version check further
                // down still run.
                if (skinInfo != null && skinInfo.has("success"))
                {
                    // Stays false when "success" cannot be read as a boolean. Every later section
                    // then takes its no-skin path: minimal menu, splash hidden, no ending, toolbar
                    // untouched.
                    boolean retSuccess = false;
                    try {
                        retSuccess = skinInfo.getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // One transaction carries whichever side menu fragment is chosen. It is
                    // committed once at the end of the try block.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    JSONObject data;

                    ////////////// SideMenu 설정

                    // 각 스킨 type 별 sidemenu 할당
                    try {
                        if (retSuccess)
                        {
                            data = skinInfo.getJSONObject("data");
                            String skin_name = data.getString("skin_name");
                            // The skin name is matched case-insensitively against "ModernTest".
                            // Any other name, like a failed skin, gets the minimal side menu.
                            if (skin_name.equalsIgnoreCase("ModernTest"))
                            {
                                _modernSideMenuFragment = new ModernSideMenuFragment();
                                transaction.add(R.id.minimal_drawer_view, _modernSideMenuFragment);

                                // 화면 사이즈에 따른 사이드 메뉴 사이즈 설정
                                View mSideMenuContainerView = findViewById(R.id.minimal_drawer_view);
                                if (mSideMenuContainerView != null)
                                {
                                    ViewGroup.LayoutParams lp = mSideMenuContainerView.getLayoutParams();

                                    Display disp = getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    disp.getSize(size);

                                    int windowWidth = size.x;

                                    // The drawer takes 85% of the display width. For example, a
                                    // 1080 px wide display gives (int)(1080 * 0.85) = 918 px.
                                    lp.width = (int) (windowWidth * 0.85);
                                    mSideMenuContainerView.setLayoutParams(lp);
                                }
                            }
                            else
                            {
                                _sideMenuFragment = new MinimalSideMenuFragment();
                                transaction.add(R.id.minimal_drawer_view, _sideMenuFragment);
                            }
                        }
                        else
                        {
                            // Success NG state.
                            _sideMenuFragment = new MinimalSideMenuFragment();
                            transaction.add(R.id.minimal_drawer_view, _sideMenuFragment);
                        }
                        transaction.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    ////////////// Start Splash 및 web site loading

                    if (retSuccess)
                    {
                        try {
                            data = skinInfo.getJSONObject("data");
                            String intro_filename = data.getString("intro_filename");
                            // A non-empty intro file starts the splash image load, and its
                            // callback later ends the splash. An empty name handles the launch
                            // intent and removes the splash at once.
                            if (intro_filename!=null && intro_filename.length() > 0)
                            {
                                // intro filename is available. apply that.
                                if (_splashImageView!=null)
                                {
                                    // The callback is attached before loading so that both load
                                    // success and failure reach clImageViewCallback, which fades
                                    // the splash.
                                    _splashImageView._callback = clImageViewCallback;
                                    _splashImageView.setMaxSize(3379, 3379);
                                    _splashImageView.loadImageURL(intro_filename, true);
                                }
                            }
                            else
                            {
                                // intro filename is not good. skip splash screen.
                                processIntent(getIntent());
                                _splashContainer.setVisibility(View.GONE);
                            }

                            // The shop page loads behind the splash, while it is still showing. It
                            // loads only when the skin gives a non-empty URL.
                            String shop_url = data.getString("shop_url");
                            if (shop_url!=null && shop_url.length() > 0)
                            {
                                _webViewFragment.showToolbar();
                                _webViewFragment.loadURL(shop_url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // no skin to show: the splash must not hold the screen.
                        _splashContainer.setVisibility(View.GONE);
                    }


                    ////////////// Load Ending file information.

                    _shouldShowEnding = false;
                    if (retSuccess)
                    {
                        try {
                            data = skinInfo.getJSONObject("data");
                            String ending_filename = data.getString("ending_filename");
                            int ending_enabled = data.getInt("ending_enabled");

                            // All three conditions are needed: a non-empty file name, the enabled
                            // flag equal to 1, and, below, an existing image view.
                            if (ending_filename!=null && ending_filename.length() > 0 && ending_enabled==1)
                            {
                                // ending filename is available. apply that.
                                if (_endingImageView!=null)
                                {
                                    _endingImageView.setMaxSize(3379, 3379);
                                    _endingImageView.loadImageURL(ending_filename, true);
                                    _shouldShowEnding = true;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ////////////// 툴바 사용여부 설정

                    if (retSuccess) {

                        try {
                            data = skinInfo.getJSONObject("data");
                            toolbar_on = data.getInt("toolbar_on");

                            // Only the exact value 1 shows the toolbar; any other integer hides
                            // it. The value is also kept in toolbar_on for later orientation
                            // changes.
                            if(toolbar_on == 1)
                            {
                                // 툴바를 보이게 하는 것이라면 툴바 모습을 켠다.
                                _webViewFragment.setToolbarHidden(false);
                            }
                            else
                            {
                                // 툴바를 감추고 싶으면 그렇게 해준다.
                                _webViewFragment.setToolbarHidden(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                // These steps run after every successful getSkinInfo callback, whether or not the
                // skin JSON was usable.
                _webViewFragment.applyTheme();
                InfoBase.sharedInstance(getApplicationContext()).startGCMService();
                PushListManager.sharedInstance(getApplicationContext()).loadPushListFromDisk();
                // The update dialog is shown only when checkBuildVersion returns true.
                boolean checkBuildVersion = InfoBase.sharedInstance(getApplicationContext()).checkBuildVersion();
                // check whether it reached to lowest version.

                if (checkBuildVersion)
                {
                    // 만약 현재 버전이 낮다면 먼저 거칠 버전 업데이트 창을 안내해주고...
                    showAppUpdateDialog();
                }


            }
            else
            {
                Log.e(DEBUG_TAG, "SkinInfo Get ERROR");
                // The splash goes, so that back works while the request is retried.
                _splashContainer.setVisibility(View.GONE);
            }


        }
    };

    /**
     * Both callbacks end the splash the same way, differing only in the hold time. On success the
     * loaded image stays for 3000 ms and then fades over 1000 ms; on failure the hold is 2000 ms.
     * Each then handles the launch intent, hides the splash and applies the allowed orientation.
     */
    protected CLImageView.CLImageViewCallback clImageViewCallback = new CLImageView.CLImageViewCallback() {
        @Override
        public void imageViewDidLoad(Bitmap image, CLImageView imageView) {
            Log.d(DEBUG_TAG, "imageViewDidLoad");

            // Start fading animation and start fading.
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(3000);
            anim.setDuration(1000);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The launch intent is handled only after the splash is gone, so a push that
                    // opened the app shows its detail on top of the page rather than under the
                    // splash.
                    processIntent(getIntent());
                    _splashContainer.setVisibility(View.GONE);
                    setupAllowedOrientation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            // The alpha animation does not persist its end state. Setting the container to GONE in
            // onAnimationEnd is what actually keeps the splash hidden.
            _splashContainer.startAnimation(anim);
        }

        @Override
        public void imageViewDidFailToLoad(String reason, CLImageView imageView) {

            // Start fading animation and start fading.
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(2000);
            anim.setDuration(1000);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    processIntent(getIntent());
                    _splashContainer.setVisibility(View.GONE);
                    setupAllowedOrientation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            _splashContainer.startAnimation(anim);
        }
    };

    /**
     * Looks up the drawer and the layout-declared web fragment once. The null checks make later
     * calls no-ops. The fragment gets a back-reference to this activity through _parentActivity.
     */
    private void initFragments()
    {
        if (_drawerLayout==null)
        {
            _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }

        if (_webViewFragment == null)
        {
            _webViewFragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.web_fragment);
            _webViewFragment._parentActivity = this;
        }
    }

    /**
     * The ending overlay starts hidden and is shown only by the back-key logic. Its accept button
     * finishes the activity; its cancel button hides it.
     */
    private void initSubviews()
    {
        _splashImageView = (CLImageView) findViewById(R.id.splash_image_view);
        _endingImageView = (CLImageView) findViewById(R.id.ending_image_view);

        _splashContainer = findViewById(R.id.splashFrame);
        _endingContainer = findViewById(R.id.endingFrame);

        _endingContainer.setVisibility(View.GONE);

        Button confirmExit = (Button)findViewById(R.id.exit_accept);
        confirmExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MainActivity.this.finish();
            }
        });

        Button cancelExit = (Button)findViewById(R.id.exit_cancel);
        cancelExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                long currentTime = System.currentTimeMillis();
                // Sets lastPress to exactly 5000 ms before now. For example, with now at 20000,
                // lastPress becomes 15000, and a back press at 20001 gives 5001 > 5000, so the
                // exit path shows the toast again instead of exiting at once.
                lastPress  = currentTime - 5000;
                _endingContainer.setVisibility(View.GONE);
            }
        });

        _toolbarBadgeFrame = (FrameLayout) findViewById(R.id.toolbar_badge);
        // Starts hidden. updateBadges shows it right away if the push list manager already reports
        // unread items.
        _toolbarBadgeFrame.setVisibility(View.GONE);
        updateBadges();
    }


    /**
     * Binds each toolbar button to its listener field. All the listeners except the inbox one act
     * only through the web fragment or the drawer.
     */
    private void initToolbar()
    {
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(backButtonListener);

        forwardButton = (ImageButton) findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(forwardButtonListener);

        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(refreshButtonListener);

        homeButton = (ImageButton) findViewById(R.id.homeButton);
        homeButton.setOnClickListener(homeButtonListener);

        shareButton = (ImageButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonListener);

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(menuButtonListener);

        inboxButton = (ImageButton) findViewById(R.id.inboxBtn);
        inboxButton.setOnClickListener(inboxButtonListener);

    }

    private View.OnClickListener backButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each web navigation button delegates to the matching WebViewFragment method and logs
            // the action under a "Toolbar:" label.
            _webViewFragment.onBack();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:webViewBack");
        }
    };

    private View.OnClickListener forwardButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webViewFragment.onForward();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:webViewForward");
        }
    };

    private View.OnClickListener refreshButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webViewFragment.onRefresh();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:webViewRefresh");
        }
    };

    private View.OnClickListener homeButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webViewFragment.onHome();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:webViewHome");
        }
    };

    private View.OnClickListener shareButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:shareButton");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares the current page address as plain text through the system chooser, whose
            // title comes from a string resource.
            sendIntent.putExtra(Intent.EXTRA_TEXT, _webViewFragment.currentWebViewURL());
            sendIntent.setType("text/plain");

            String t = getResources().getString(R.string.page_share_title);
            startActivity(Intent.createChooser(sendIntent,t));

        }
    };

    private View.OnClickListener menuButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            doDrawerOpen(true);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:menuButton");
        }
    };

    private View.OnClickListener inboxButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // Shares its logic with the "inbox" side menu item. The list fragment is created only
            // if none is showing, so repeated taps do not stack lists. The drawer is then closed.
            updateBadges();

            if (_pushListFragment == null)
            {
                _pushListFragment = new MinimalPushList();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container, _pushListFragment).commit();

                // The delegate is assigned right after commit(). Since commit only schedules the
                // transaction, the field is set before the fragment is attached.
                _pushListFragment.delegate = pushListDelegate;
            }

            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"SideMenu:Inbox");
            doDrawerOpen(false);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Toolbar:inboxButton");
        }
    };

    /**
     * Opens or closes the drawer view with id minimal_drawer_view, whichever side menu fragment
     * fills it.
     */
    private void doDrawerOpen(boolean open)
    {
        if (open) {
            _drawerLayout.openDrawer(findViewById(R.id.minimal_drawer_view));
        } else {
            _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
        }

    }

    /**
     * Flips the drawer's current open state using the same drawer view.
     */
    private void drawerToggle() {
        if (_drawerLayout.isDrawerOpen(findViewById(R.id.minimal_drawer_view))) {
            _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
        } else {
            _drawerLayout.openDrawer(findViewById(R.id.minimal_drawer_view));
        }
    }

    /**
     * Static, and rebuilt on every setReceiver call. onReceive compares incoming actions against
     * this value, so it must be set before any broadcast arrives.
     */
    static String  push_recv_action;
    private void setReceiver()
    {
        push_recv_action = getPackageName().concat(".").concat(String.valueOf(R.string.shopKey)).concat(".").concat("PUSH_RECV"); // CUSTOM_INTENT: your_package_name.<shopKey>.PUSH_RECV

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(push_recv_action);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast: only this app's own process (GcmIntentService) reaches the receiver.
        try { LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, intentFilter); } catch (IllegalArgumentException e) {}
    }

    private void unsetReceiver()
    {
        try { LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver); } catch (IllegalArgumentException e) {}
    }

    /**
     * Hands any broadcast whose action matches push_recv_action to processIntent. That method
     * still requires the TYPE and DATA extras before it shows anything.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(DEBUG_TAG, intent.getAction());

            if (intent.getAction().equals(push_recv_action))
            {
                Log.d(DEBUG_TAG, "mReceiver : Received " + push_recv_action);
                processIntent(intent);
            }
        }
    };

    /**
     * Only the minimal side menu is told to refresh; the modern side menu fragment is not touched
     * here. The toolbar badge shows when the unread count is above 0 and hides at 0 or below.
     */
    private void updateBadges()
    {
        if (_sideMenuFragment != null)
        {
            _sideMenuFragment.notifyDataChanged();
        }

        if (_toolbarBadgeFrame != null)
        {
            if (PushListManager.sharedInstance(getApplicationContext()).unreadCount > 0)
            {
                _toolbarBadgeFrame.setVisibility(View.VISIBLE);
            }
            else
            {
                _toolbarBadgeFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * super.onNewIntent runs only for intents that processIntent handled. setIntent is never
     * called, so later getIntent() calls still return the intent that first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (processIntent(intent))
        {
            super.onNewIntent(intent);
        }
    }

    /**
     * Returns true only when the TYPE extra equals "PUSH_RECV", ignoring case, and DATA parses as
     * a JSON object. A matching TYPE with missing or invalid DATA still refreshes the badges and
     * closes the drawer but returns false. An existing push view is reused: only its data and
     * cache flag are replaced.
     */
    private boolean processIntent(Intent intent)
    {
        String typeString = intent.getStringExtra("TYPE");

        boolean returnValue = false;

        if (typeString != null && typeString.equalsIgnoreCase("PUSH_RECV"))
        {
            updateBadges();
            doDrawerOpen(false);

            Log.d(DEBUG_TAG, "PUSH_RECV");
            String dataString = intent.getStringExtra("DATA");

            if (dataString != null)
            {
                JSONObject pushData = null;
                try {
                    pushData = new JSONObject(dataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return returnValue;
                }

                // initialize push view per push data.
                initializePushView();
                // Push data from an intent is shown with the cache off, whereas items opened from
                // the list use the cache.
                _pushViewFragment.useCache = false;
                _pushViewFragment.setPushData(pushData);

                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Both of these interface methods are empty implementations.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onWebViewDraw(Canvas canvas)
    {
    }

    /**
     * The push list's delegate. returnHome removes the list and nulls the field. onDoRedirect
     * dismisses the list and loads a URL that InfoBase builds from the key and event.
     * showPushDetail opens the push view over the list.
     */
    private MinimalPushList.MinimalPushListDelegate pushListDelegate = new MinimalPushList.MinimalPushListDelegate()
    {
        @Override
        public void returnHome() {
            updateBadges();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(_pushListFragment).commit();
            _pushListFragment = null;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"PushList:BackToHome");
        }

        @Override
        public void onDoRedirect(int key_idn, String event)
        {
            updateBadges();
            if (_pushListFragment != null) {
                _pushListFragment.dismissPushList();
            }
            String url = InfoBase.sharedInstance(getApplicationContext()).createRedirectURL(key_idn, event);
            _webViewFragment.loadURL(url);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"PushList:DoRedirect:["+url+"]");
        }

        @Override
        public void showPushDetail(PushItem item)
        {
            initializePushView();
            _pushViewFragment.useCache = true;
            _pushViewFragment.setPushItem(item);
            // Detail opened from the list is shown without padding and from cache, unlike the
            // intent-driven path in processIntent.
            _pushViewFragment.noPadding = true;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"PushList:showPushDetail");
        }
    };

    /**
     * The item type is compared case-insensitively against four values: inbox, android_appstore,
     * link and tel. Types matching none of them do nothing.
     */
    @Override
    public void onSideMenuFragmentInteraction(int index, SideMenuItem item) {
        if (item.type.equalsIgnoreCase("inbox")) {
            updateBadges();

            if (_pushListFragment == null) {
                _pushListFragment = new MinimalPushList();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container, _pushListFragment).commit();

                _pushListFragment.delegate = pushListDelegate;
            }

            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"SideMenu:Inbox");
            doDrawerOpen(false);
        }
        if (item.type.equalsIgnoreCase("android_appstore"))
        {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"SideMenu:StoreReview");
        }

        if (item.type.equalsIgnoreCase("link"))
        {
            // A side menu link opens in a new tab, so going back closes that tab and returns to
            // the previous page.
            _webViewFragment.openTab();
            _webViewFragment.loadURL(item.content);
            doDrawerOpen(false);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"SideMenu:Link:["+item.title+"]:"+item.content);
        }

        if (item.type.equalsIgnoreCase("tel"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(item.title).setMessage(item.content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.make_call,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still places the call.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+item.content));
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton){
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"SideMenu:Tel:["+item.title+"]:"+item.content);
        }
    }

    @Override
    public void onSideMenuDeveloperMode(int index, SideMenuItem item)
    {
        // Falls back to "unknown" when the package info lookup fails.
        String app_ver = "unknown";
        try {
            app_ver = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }

        InfoBase ib = InfoBase.sharedInstance(this);
        String adId = ib.adID;
        // Only the first six characters of the ad ID appear in the dialog.
        adId = adId.substring(0, 6);

        new AlertDialog.Builder(this)
                .setTitle("Device Info")
                .setMessage("ID : " + adId + "\n" +
                        "AppVersion: " + app_ver)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"Debug:showDeveloperMode");
    }

    /**
     * Creates at most one push view at a time. The blurred background is captured only when the
     * view is first created, so it reflects the screen at that moment.
     */
    private void initializePushView()
    {
        updateBadges();

        if (_pushViewFragment == null)
        {
            _pushViewFragment = new PushViewFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container, _pushViewFragment).commit();
            // Called right after commit(), which only schedules the add, so the capture sees the
            // container before the new fragment draws into it.
            processPushViewBlurredImage();
        }
    }

    private void processPushViewBlurredImage()
    {
        if (_pushViewFragment != null)
        {
            // Captures the container view as a bitmap, blurs it, and gives it to the push view as
            // its backdrop. No background is set when the capture returns null.
            View bv = findViewById(R.id.container);
            CLUIHelper helper = new CLUIHelper();
            Bitmap b = helper.getViewCapture(bv);
            if (b!=null)
            {
                // 좀 심하게 뿌옇게 하기 위해 두 번 blur 처리함.
                b = CLUIHelper.blur(getApplicationContext(), b, 25);
                b = CLUIHelper.blur(getApplicationContext(), b, 25);
                _pushViewFragment.setBlurredBackground(b);
            }
        }
    }

    @Override
    public void onPushViewFragmentInteraction(String action, String url) {

        // "close" and "redirect" both remove the push view and null the field, which onBackPressed
        // and initializePushView rely on. A redirect also dismisses any open push list and then
        // loads the URL in the current tab.
        if (action.equalsIgnoreCase("close"))
        {
            getFragmentManager().beginTransaction().remove(_pushViewFragment).commit();
            _pushViewFragment = null;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"PushView:closedView");
        }

        if (action.equalsIgnoreCase("redirect"))
        {
            if (_pushListFragment != null) {
                _pushListFragment.dismissPushList();
            }

            getFragmentManager().beginTransaction().remove(_pushViewFragment).commit();
            _pushViewFragment = null;

            _webViewFragment.loadURL(url);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity(DEBUG_TAG,"PushView:didRedirect");
        }

    }

    /**
     * Returns a fixed descriptive string.
     */
    private String notes()
    {
        return "note on drawers : Google Android Platform";
    }

}
