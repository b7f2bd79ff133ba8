package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.fragments.MinimalPushList;
import com.dranenix.dreamapp_android.fragments.WebViewFragment;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;
import com.renvetra.imageview.CLImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    /**
     * This is the page the launch loads into the web view, and the page the home button must load
     * again.
     */
    private static final String SHOP_URL = "http://localhost:18089/shop/index.html";

    /**
     * Reads the URL last passed to loadUrl. This differs from getUrl once history has moved, which
     * is why back and forward checks use getUrl instead.
     */
    private static String lastUrl(MainActivity activity) {
        return shadowOf(webFragment(activity)._webView).getLastLoadedUrl();
    }

    private static WebViewFragment webFragment(MainActivity activity) {
        return (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.web_fragment);
    }

    /**
     * Clicks a button on the most recent dialog, then lets 100 ms of looper time pass so the
     * click's posted work runs before the caller asserts.
     */
    private static AlertDialog clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle(100);
        return dialog;
    }

    @Test
    public void launchFetchesSkinBuildsMenuAndLoadsShop() {
        MainActivity activity = launch();
        InfoBase ib = InfoBase.sharedInstance(app);

        assertEquals(SHOP_URL, lastUrl(activity));
        AdapterView<?> menu = activity.findViewById(R.id.sidemenu_list);
        // These are the row types in adapter order, joined with spaces by menuTypes.
        assertEquals("android_appstore link tel", menuTypes(menu));
        View toolbar = activity.findViewById(R.id.webview_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(0xff3366cc, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The splash must be GONE and its image decoded. For the ending image, only the URL it was
        // given is checked.
        assertEquals(View.GONE, activity.findViewById(R.id.splashFrame).getVisibility());
        assertNotNull(((CLImageView) activity.findViewById(R.id.splash_image_view))._imageBitmap);
        assertEquals("http://localhost:18089/media/ending.png", ((CLImageView) activity.findViewById(R.id.ending_image_view))._URL);
        assertNotNull(ib.orderParseMap());
        assertNotNull(ib.autoPushUrlMap());
    }

    /**
     * Joins each row's type with single spaces, so three rows give "a b c" and an empty adapter
     * gives "".
     */
    private static String menuTypes(AdapterView<?> menu) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < menu.getCount(); i++) {
            types.append(i > 0 ? " " : "").append(((SideMenuItem) menu.getItemAtPosition(i)).type);
        }
        return types.toString();
    }

    @Test
    public void skinWithoutIntroSkipsSplashAndToolbarOffHidesToolbar() throws Exception {
        // Each pair rewrites one exact JSON fragment of the shipped skin. If the spacing of a
        // fragment differed, nothing would change and the test would run on the unmodified skin.
        startBackendWithSkin("\"intro_filename\": \"http://localhost:18089/media/intro.png\"", "\"intro_filename\": \"\"",
                "\"toolbar_on\": 1", "\"toolbar_on\": 0");
        MainActivity activity = launch();

        assertEquals(View.GONE, activity.findViewById(R.id.webview_toolbar).getVisibility());
        assertEquals(SHOP_URL, lastUrl(activity));
    }

    @Test
    public void modernSkinBuildsModernSideMenuWhoseRowsWork() throws Exception {
        startBackendWithSkin("\"Minimal\"", "\"ModernTest\"");
        MainActivity activity = launch();

        // After every quoted "Minimal" is replaced, the activity builds the modern menu, so the
        // old list id finds no view.
        assertEquals(null, activity.findViewById(R.id.sidemenu_list));
        assertEquals("Welcome to our shop", ((TextView) activity.findViewById(R.id.modern_frag_top_description)).getText().toString());
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.modern_frag_app_name)).getText().toString());
        AdapterView<?> menu = activity.findViewById(R.id.modern_frag_list);
        assertEquals("android_appstore link tel", menuTypes(menu));

        // Position 1 is the link row. It opens a second web view on the stack instead of
        // navigating the first one.
        menu.performItemClick(null, 1, 1);
        assertEquals(2, webFragment(activity)._webViewStack.size());
        assertEquals("http://localhost:18089/shop/events.html", lastUrl(activity));
        menu.getOnItemLongClickListener().onItemLongClick(menu, null, 0, 0);
        assertEquals("Device Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void newerStoreBuildOpensUpdatePromptWhoseOkOpensStoreAndCancelCloses() throws Exception {
        // Raising the served store build number makes the launch show the update prompt.
        startBackendWithSkin("\"app_build_version_and\": 74", "\"app_build_version_and\": 75");
        MainActivity activity = launch();

        // The prompt opened by the launch is dismissed with Cancel and starts nothing. A second
        // prompt is then opened directly so that OK can be tested.
        assertFalse(clickDialog(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.showAppUpdateDialog();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dranenix.dreamapp_android", store.getDataString());
    }

    @Test
    public void toolbarButtonsDriveTheWebViewShareMenuAndInbox() {
        MainActivity activity = launch();
        WebView web = webFragment(activity)._webView;
        // Two history entries give back and forward something to step between.
        visit(web, SHOP_URL);
        visit(web, "http://localhost:18089/shop/item.html");

        activity.findViewById(R.id.backButton).performClick();
        assertEquals(SHOP_URL, web.getUrl());
        activity.findViewById(R.id.forwardButton).performClick();
        assertEquals("http://localhost:18089/shop/item.html", web.getUrl());
        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh must reload the current page, counted once, rather than load a URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Loading a different page first makes the home check meaningful: lastUrl returns to
        // SHOP_URL only if home loads it again.
        web.loadUrl("http://localhost:18089/shop/other.html");
        activity.findViewById(R.id.homeButton).performClick();
        assertEquals(SHOP_URL, lastUrl(activity));

        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text must be the current page.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SHOP_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.menuButton).performClick();
        assertTrue(drawerOpen(activity));

        activity.findViewById(R.id.inboxBtn).performClick();
        // Gives the fragment switch and the drawer's close time on the looper clock before both
        // are checked.
        idle(1000);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MinimalPushList);
        assertFalse(drawerOpen(activity));
    }

    /** The host's part of a page load: the page enters the web view's history. */
    private static void visit(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
    }

    /** Lets the drawer's slide run; the host draws to advance it (computeScroll). */
    private static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The loop runs 20 × 50 ms = 1 s of looper time. Each step calls computeScroll so the
        // drawer's scroller moves as a drawn frame would move it.
        for (int i = 0; i < 20; i++) {
            idle(50);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.minimal_drawer_view));
    }

    @Test
    public void sideMenuRowsOpenTabStoreDialerInboxAndDeviceInfo() {
        MainActivity activity = launch();
        AdapterView<?> menu = activity.findViewById(R.id.sidemenu_list);
        String adId = InfoBase.sharedInstance(app).adID;

        // Row 0 is the android_appstore row. A click must start the store page for this package.
        menu.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.dranenix.dreamapp_android", shadowOf(activity).getNextStartedActivity().getDataString());

        menu.performItemClick(null, 1, 1);
        assertEquals(2, webFragment(activity)._webViewStack.size());
        assertEquals("http://localhost:18089/shop/events.html", lastUrl(activity));

        // The tel row first shows the number in a dialog. Only the positive button starts
        // ACTION_DIAL.
        menu.performItemClick(null, 2, 2);
        assertEquals("02-1234-5678", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-1234-5678", dial.getDataString());

        // Only row 0 handles a long press; row 1 returns false.
        assertFalse(menu.getOnItemLongClickListener().onItemLongClick(menu, null, 1, 1));
        assertTrue(menu.getOnItemLongClickListener().onItemLongClick(menu, null, 0, 0));
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message shows the first six characters of adID, then the version name on a second
        // line.
        assertEquals("ID : " + adId.substring(0, 6) + "\nAppVersion: 2.2.12", info);

        // The inbox row is handed to the interaction callback directly, the way the menu fragment
        // would pass it.
        activity.onSideMenuFragmentInteraction(0, new SideMenuItem("inbox", "Inbox", "", null));
        idle(1000);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MinimalPushList);
    }

    @Test
    public void backKeyWalksTheChainFromDrawerToHistoryTabAndEnding() {
        MainActivity activity = launch();
        WebViewFragment web = webFragment(activity);

        // Each onBackPressed handles exactly one step: close the drawer, go back in history, close
        // the extra tab, and then show the ending. The test builds each state just before its
        // press.
        activity.findViewById(R.id.menuButton).performClick();
        assertTrue(drawerOpen(activity));
        activity.onBackPressed();
        assertFalse(drawerOpen(activity));

        visit(web._webView, SHOP_URL);
        visit(web._webView, "http://localhost:18089/shop/item.html");
        activity.onBackPressed();
        assertEquals(SHOP_URL, web._webView.getUrl());

        web.openTab();
        activity.onBackPressed();
        // The stack size is checked after idle, so any work the tab close posted to the looper has
        // already run.
        idle(1000);
        assertEquals(1, web._webViewStack.size());

        View ending = activity.findViewById(R.id.endingFrame);
        // With one tab and no history left, back shows the ending frame instead of finishing.
        // Cancel hides the frame, and accept finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, ending.getVisibility());
        activity.findViewById(R.id.exit_cancel).performClick();
        assertEquals(View.GONE, ending.getVisibility());
        activity.onBackPressed();
        activity.findViewById(R.id.exit_accept).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyIsIgnoredUnderSplashAndWithoutEndingExitsOnSecondPress() throws Exception {
        // With the ending disabled, the last back becomes a two-press exit, and the first press
        // shows a toast.
        startBackendWithSkin("\"ending_enabled\": 1", "\"ending_enabled\": 0");
        // Built without the launch helper, this activity is not waited on, so its splash may still
        // be showing. Back must not even show the toast then.
        MainActivity underSplash = Robolectric.buildActivity(MainActivity.class).setup().get();
        underSplash.onBackPressed();
        assertEquals(0, ShadowToast.shownToastCount());

        MainActivity activity = launch();
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.endingFrame).getVisibility());
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skinOfAnUnknownShopHidesTheSplashSoThatBackStillWorks() throws Exception {
        // An empty data directory serves no shop. launch still returns because it waits for the
        // splash to be GONE, and back then reaches the exit toast.
        startBackend(Files.createTempDirectory("no-shops"));
        MainActivity activity = launch();

        activity.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void landscapeHidesToolbarAndTabBarAndPortraitRestoresThem() {
        MainActivity activity = launch();
        // FULL_SENSOR lets the device rotate, which is what makes the configuration changes below
        // reachable.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        webFragment(activity).openTab();
        View toolbar = activity.findViewById(R.id.webview_toolbar);
        View tabBar = activity.findViewById(R.id.tabbed_toolbar);
        assertEquals(View.VISIBLE, tabBar.getVisibility());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange delivers the change to the running activity. Landscape must hide
        // both bars, and portrait must bring both back.
        controller.configurationChange(landscape);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, tabBar.getVisibility());

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, tabBar.getVisibility());
    }
}
