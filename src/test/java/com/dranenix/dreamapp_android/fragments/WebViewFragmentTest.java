/*
 * Drives the WebViewFragment inside MainActivity by calling its WebViewClient and WebChromeClient
 * directly through the WebView shadow. The test plays the host's side (page start and finish,
 * new-window messages, dialogs, activity results) and the page's side (calls into the "android"
 * JavaScript bridge). It covers tabs, link routing by scheme, cookies, SSL and form resubmission,
 * JS dialogs and geolocation, progress, full-screen video and file choosing. It also covers order
 * data parsed from pages and posted to the backend, with a fallback HTML dump, and the delayed
 * auto-push URL event.
 */
package com.dranenix.dreamapp_android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranenix.dreamapp_android.AppTestBase;
import com.dranenix.dreamapp_android.MainActivity;
import com.dranenix.dreamapp_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest extends AppTestBase {
    /**
     * Set by start() at the beginning of each test.
     */
    private MainActivity activity;
    private WebViewFragment fragment;

    private WebView web() {
        // _webView is the current top tab, so it changes as tabs open and close.
        return fragment._webView;
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    private void start() {
        activity = launch();
        fragment = (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.web_fragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The host's part of a page load: the page starts, then finishes. */
    private void loadPage(String url) {
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
    }

    /** The page's part: it calls a method of the "android" bridge. */
    private void callBridge(String method, String value) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("android");
        // The bridge's class belongs to the fragment, so the method is found by name, and
        // setAccessible lets the call through even if that class is not public.
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, value);
        // Lets work that the bridge posted to the main looper run before the test checks the
        // result.
        idle(10);
    }

    @Test
    public void newWindowsOpenAsTabsThatTheTabBarCloses() {
        start();
        WebView first = web();
        // onCreateWindow gets a message that carries a WebViewTransport. The fragment puts the new
        // WebView into it and returns true when it handled the window.
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = first.new WebViewTransport();

        assertTrue(chrome().onCreateWindow(first, false, true, created));
        WebView tab = ((WebView.WebViewTransport) created.obj).getWebView();
        assertEquals(tab, web());
        // The new tab is pushed on the stack, the counter reads 2, and the tab bar shows. After
        // closing, the counter is back to 1 and the bar is hidden.
        assertEquals(2, fragment._webViewStack.size());
        assertEquals("2", text(R.id.tab_cnt_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabbed_toolbar).getVisibility());

        activity.findViewById(R.id.tab_close_btn).performClick();
        // Gives the tab close time to finish.
        idle(1000);
        assertEquals(first, web());
        assertEquals("1", text(R.id.tab_cnt_text));
        assertEquals(View.GONE, activity.findViewById(R.id.tabbed_toolbar).getVisibility());
    }

    @Test
    public void linksAreRoutedByScheme() {
        start();
        WebView view = web();
        // http links are consumed but loaded in the same view.
        assertTrue(client().shouldOverrideUrlLoading(view, "http://localhost:18089/shop/a.html"));
        assertEquals("http://localhost:18089/shop/a.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client().shouldOverrideUrlLoading(view, "market://details?id=kvp.jjy.MispAndroid320"));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", shadowOf(activity).getNextStartedActivity().getDataString());
        // about:blank and an unknown scheme are consumed without starting any activity.
        assertTrue(client().shouldOverrideUrlLoading(view, "about:blank"));
        assertTrue(client().shouldOverrideUrlLoading(view, "kakaostory://post"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String cardApp = "intent://pay?x=1#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end";
        // The intent: URL is parsed: its package= part becomes the intent package, and the
        // browsable category is added.
        assertTrue(client().shouldOverrideUrlLoading(view, cardApp));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("kvp.jjy.MispAndroid320", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without a store app, market: links and a card app's store fallback go nowhere.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable activity throw. The calls still
        // return true, so the fragment handles the failure.
        assertTrue(client().shouldOverrideUrlLoading(view, "market://details?id=kvp.jjy.MispAndroid320"));
        assertTrue(client().shouldOverrideUrlLoading(view, cardApp));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The host has a store app for market: links, and no card app.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        shadowOf(activity.getApplication()).checkActivities(true);
        // A store now resolves market: but the card package is still missing, so the fallback
        // opens a market search for that package.
        client().shouldOverrideUrlLoading(view, cardApp);
        assertEquals("market://search?q=kvp.jjy.MispAndroid320", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the current page on shop.localhost, a link to host m2 returns false, and the
        // fragment loads the same path on the current page's host instead.
        view.loadUrl("http://shop.localhost/start.html");
        assertEquals(false, client().shouldOverrideUrlLoading(view, "http://m2/index.php"));
        assertEquals("http://shop.localhost/index.php", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void pageStartSetsTheAppCookiesAndSslErrorsAreCancelled() {
        start();
        // Cookies are set for the URL as the page starts.
        client().onPageStarted(web(), "http://localhost:18089/shop/index.html", null);
        String cookies = CookieManager.getInstance().getCookie("http://localhost:18089/shop/index.html");
        assertTrue(cookies, cookies.contains("dreamapp_platform=android") && cookies.contains("dreamapp_shop_key=ddaymanagercom"));

        boolean[] cancelled = {false};
        // The handler records cancel(); the SslError argument is null here.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        List<Integer> sent = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        };
        // Messages 1 and 2 are the don't-resend and resend messages. Only 2 arriving means the
        // form is always resent, with a toast.
        client().onFormResubmission(web(), handler.obtainMessage(1), handler.obtainMessage(2));
        idle(10);
        assertEquals("[2]", sent.toString());
        assertEquals(activity.getString(R.string.resubmit_form), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsDialogsGeolocationProgressAndFullScreenVideo() {
        start();
        List<Boolean> answers = new ArrayList<>();
        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        // The negative button on a confirm cancels its JsResult. The alert's positive button then
        // makes answers "[true]".
        chrome().onJsConfirm(web(), "", "Delete?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome().onJsAlert(web(), "", "Saved", new JsResult(result -> answers.add(result.getResult())));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("[true]", answers.toString());

        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Each prompt records allow && !retain: positive adds true and negative adds false,
            // which after the alert's true gives "[true, true, false]".
            chrome().onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answers.add(allow && !retain));
            assertEquals("http://localhost wants to use your location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle(10);
        }
        assertEquals("[true, true, false]", answers.toString());

        ProgressBar progress = activity.findViewById(R.id.webview_progressbar);
        // Progress is mirrored into the bar. At 100 the bar hides after a delay, and a new load at
        // 10 shows it again.
        chrome().onProgressChanged(web(), 40);
        assertEquals(40, progress.getProgress());
        chrome().onProgressChanged(web(), 100);
        idle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        chrome().onProgressChanged(web(), 10);
        assertEquals(View.VISIBLE, progress.getVisibility());

        View video = new View(activity);
        boolean[] hidden = {false};
        // Full-screen video hides the web view, moves the video into custom_view and unlocks
        // orientation. Hiding it reverses all three and calls the given callback.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout custom = activity.findViewById(R.id.custom_view);
        assertEquals(View.GONE, web().getVisibility());
        assertEquals(video, custom.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        chrome().onHideCustomView();
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(0, custom.getChildCount());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void chosenFileReturnsToThePageThroughTheActivityResult() {
        start();
        List<Uri[]> chosen = new ArrayList<>();
        // Returning true takes the callback, and an ACTION_CHOOSER intent is started for a result.
        // The result's data URI comes back as a one-element array.
        assertTrue(chrome().onShowFileChooser(web(), chosen::add, null));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
    }

    @Test
    public void orderPageGetsTheParseScriptAndItsDataIsRegistered() throws Exception {
        start();
        // A finished order page makes the fragment load a javascript:android.onData( script that
        // looks for "data-order-id". The page's JSON is then posted to registerOrderInfo as
        // order_num, with pg_source "Default".
        loadPage("http://localhost:18089/order/complete?no=1");
        waitFor(() -> shadowOf(web()).getLastLoadedUrl().startsWith("javascript:android.onData("));
        assertTrue(shadowOf(web()).getLastLoadedUrl().contains("data-order-id"));

        callBridge("onData", "{\"oid\":\"A100\",\"amt\":\"15000\",\"items\":\"Mug x2\"}");
        waitFor(() -> posted("registerOrderInfo", "order_num").contains("A100"));
        assertEquals("Default", posted("registerOrderInfo", "pg_source").get(0));
    }

    @Test
    public void extraPatternSetsPgSourceAndDataWithoutOrderIdReportsThePage() throws Exception {
        start();
        // Data from the /pg/return page is registered with pg_source "card_pg" instead.
        loadPage("http://localhost:18089/pg/return");
        waitFor(() -> shadowOf(web()).getLastLoadedUrl().startsWith("javascript:android.onData("));
        callBridge("onData", "{\"oid\":\"B7\",\"amt\":\"1\",\"items\":\"x\"}");
        waitFor(() -> posted("registerOrderInfo", "pg_source").contains("card_pg"));

        for (String data : new String[] {"{}", "not json"}) {
            // Loading about:blank resets the last loaded URL, so each pass sees its own new
            // script. Data without an oid, and data that is not JSON, both make the fragment ask
            // the page for its HTML.
            web().loadUrl("about:blank");
            callBridge("onData", data);
            assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("javascript:android.onGetHtml("));
        }
        // The page's HTML comes back through onGetHtml and is posted as html_dump to
        // registerParseFail.
        callBridge("onGetHtml", "<html><body>thanks</body></html>");
        waitFor(() -> posted("registerParseFail", "html_dump").contains("<html><body>thanks</body></html>"));
    }

    @Test
    public void autoPushUrlIsReportedThreeSecondsLaterOncePerUrl() throws Exception {
        start();
        // Two finishes of the same URL post nothing at once.
        client().onPageFinished(web(), "http://localhost:18089/event/welcome");
        client().onPageFinished(web(), "http://localhost:18089/event/welcome");
        assertTrue(backend.posts("sendAutoPushUrlEvent").isEmpty());

        // The delay runs on real time, so the test sleeps past three seconds. A single "[7]" entry
        // shows that the URL was reported only once.
        Thread.sleep(3500);
        waitFor(() -> !backend.posts("sendAutoPushUrlEvent").isEmpty());
        assertEquals("[7]", posted("sendAutoPushUrlEvent", "p_push_idn").toString());
    }
}
