/*
 * Exercises push messages end to end inside a Robolectric app. A GCM RECEIVE broadcast is
 * replayed, and the GcmIntentService that the receiver starts is run by hand. Depending on whether
 * the process reports itself as foreground, the push is either stored and opened in a
 * PushViewFragment or posted as a notification whose tap reopens it. Other tests open the push
 * view and the inbox list directly and check layout, server reports, redirects, deletion and read
 * state. All of them read and seed the one shared PushListManager.sharedInstance(app), which is
 * also saved to and loaded from disk.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.fragments.MinimalPushList;
import com.dranenix.dreamapp_android.fragments.PushViewFragment;
import com.dranenix.dreamapp_android.fragments.WebViewFragment;
import com.dranenix.dreamapp_android.gcm.GcmIntentService;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.renvetra.imageview.CLImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * Base payload that the tests vary with JSONObject.put. KEY_IDN 42 is the id that later shows
     * up as the notification id, in the report posts and in the redirect URL. IMAGE_URL is empty,
     * so the image URL is built from IMAGE_FILE, and there is no REGTIME.
     */
    private static final String PUSH = "{\"TITLE\":\"Spring sale\",\"CONTENT\":\"Half price today\",\"REDIRECT\":true,"
            + "\"IMAGE_FILE\":\"intro.png\",\"IMAGE_URL\":\"\",\"KEY_IDN\":42,\"EVENT\":\"V2_SALE\"}";

    /** The host's part: the app's process is in front or in the background. */
    private void appInFront(boolean front) {
        // The shadow ActivityManager answers with this single entry for this package and pid, and
        // its importance is what decides between the foreground and background paths.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // Replaces the whole process list, so a later call with the other flag fully overrides an
        // earlier one.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The host's part: GCM broadcasts RECEIVE, and Android runs the service that the receiver starts. */
    private void receiveGcm(String messageType, String payload) {
        // The category is the package name, the way GCM addresses an app. message_type picks the
        // branch in the service, and the "acme0" extra carries the payload JSON, which is null for
        // the non-push types.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        gcm.putExtra("message_type", messageType).putExtra("acme0", payload).putExtra("from", "sender");
        app.sendBroadcast(gcm);
        // idle lets the receiver run before its started service is read back. Robolectric only
        // records started services, so the test builds GcmIntentService and calls handleIntent
        // synchronously.
        idle(10);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    private static Fragment top(MainActivity activity) {
        // The 1000 ms idle lets pending fragment transactions and their delays finish before the
        // container is read. When nothing is shown, the result is null.
        idle(1000);
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Push notifications use the push's KEY_IDN as their id: 42 is checked below, while non-push
     * messages use NOTIFICATION_ID.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void pushReceivedInFrontIsStoredAndOpened() {
        MainActivity activity = launch();
        appInFront(true);
        receiveGcm("gcm", PUSH);

        PushListManager pushes = PushListManager.sharedInstance(app);
        // In front, the push is stored as unread. A REGTIME is added on receipt because the
        // payload has none, the view opens at once, and no notification with id 42 exists.
        assertEquals(1, pushes.unreadCount);
        assertEquals(42, pushes.currentPushList.get(0).get(PushItem.KEY_IDN));
        assertNotNull(pushes.currentPushList.get(0).get(PushItem.KEY_REGTIME));
        PushViewFragment view = (PushViewFragment) top(activity);
        assertEquals("Spring sale", text(view._view, R.id.push_title));
        assertNull(notification(42));
    }

    @Test
    public void pushReceivedInBackgroundPostsANotificationWhoseTapOpensIt() throws Exception {
        MainActivity activity = launch();
        appInFront(false);
        receiveGcm("gcm", PUSH);
        // A second push with id 43 and the content "Newer" arrives. The tap on notification 42
        // must still open the first push's content, "Half price today".
        receiveGcm("gcm", new JSONObject(PUSH).put("KEY_IDN", 43).put("CONTENT", "Newer").toString());

        Notification posted = notification(42);
        assertEquals("Spring sale", posted.extras.getString(Notification.EXTRA_TITLE));
        // An EXTRA_PICTURE shows that the notification carries the push image.
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivers the saved tap intent to the running activity, as the system would when the
        // notification is tapped.
        controller.newIntent(tap);
        assertEquals("Half price today", text(((PushViewFragment) top(activity))._view, R.id.push_content));
    }

    @Test
    public void sendErrorAndDeletedMessagesPostTextNotifications() {
        launch();
        appInFront(false);
        // Both types post under the fixed NOTIFICATION_ID, so the second text replaces the first;
        // neither stores a push.
        receiveGcm("send_error", null);
        assertTrue(notification(GcmIntentService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Send error: "));
        receiveGcm("deleted_messages", null);
        assertTrue(notification(GcmIntentService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Deleted messages on server: "));
        assertTrue(PushListManager.sharedInstance(app).currentPushList.isEmpty());
    }

    private PushViewFragment openPush(MainActivity activity, String payload) {
        // Opens a push without GCM: MainActivity reads TYPE "PUSH_RECV" and the payload in DATA
        // from a new intent.
        Intent open = new Intent(app, MainActivity.class).putExtra("TYPE", "PUSH_RECV").putExtra("DATA", payload);
        controller.newIntent(open);
        return (PushViewFragment) top(activity);
    }

    @Test
    public void pushViewShowsThePushReportsItAndRedirects() {
        MainActivity activity = launch();
        PushViewFragment view = openPush(activity, PUSH);

        assertEquals("Spring sale", text(view._view, R.id.push_title_textview));
        assertEquals("Half price today", text(view._view, R.id.push_content));
        // PUSH has no REGTIME, so the time row is hidden. The second view test gives one and sees
        // it shown.
        assertEquals(View.GONE, view._view.findViewById(R.id.time_text_view).getVisibility());
        // With IMAGE_URL empty, the image URL is the server's media path plus IMAGE_FILE, here
        // intro.png.
        assertEquals("http://localhost:18089/media/intro.png", ((CLImageView) view._view.findViewById(R.id.push_image_view))._URL);
        assertNotNull(((ImageView) view._view.findViewById(R.id.pv_blur_background)).getDrawable());
        assertEquals(0xff3366cc, ((ColorDrawable) view._view.findViewById(R.id.pf_title_bar).getBackground()).getColor());
        // Showing the push reports its id to the server asynchronously, hence waitFor. With EVENT
        // "V2_SALE" the report goes to v2/pushContent, while the "SALE" variant below checks
        // pushContent.
        waitFor(() -> posted("v2/pushContent", "p_push_idn").contains("42"));

        // Redirect closes the push view, leaving the container empty, and loads pushRedirect with
        // platform=GCM and the push id in the main web fragment.
        view._view.findViewById(R.id.pf_redirect_button).performClick();
        assertNull(top(activity));
        WebViewFragment web = (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.web_fragment);
        assertEquals("http://localhost:18089/api/v2/pushRedirect?platform=GCM&p_push_idn=42", shadowOf(web._webView).getLastLoadedUrl());
    }

    @Test
    public void pushViewPrefersImageUrlHidesRedirectWithoutFlagAndCloses() throws Exception {
        MainActivity activity = launch();
        // Variant with its own IMAGE_URL, REDIRECT false, an EVENT without the V2_ prefix and a
        // REGTIME string.
        JSONObject push = new JSONObject(PUSH).put("IMAGE_URL", "http://localhost:18089/media/ending.png")
                .put("REDIRECT", false).put("EVENT", "SALE").put("REGTIME", "1700000000");
        PushViewFragment view = openPush(activity, push.toString());

        assertEquals("http://localhost:18089/media/ending.png", ((CLImageView) view._view.findViewById(R.id.push_image_view))._URL);
        assertEquals(View.GONE, view._view.findViewById(R.id.pf_redirect_button).getVisibility());
        assertEquals(View.VISIBLE, view._view.findViewById(R.id.time_text_view).getVisibility());
        waitFor(() -> posted("pushContent", "p_push_idn").contains("42"));

        view._view.findViewById(R.id.pf_close_button).performClick();
        // Right after the click, before any idle, the fragment is only marked as dismissing; it is
        // gone from the container once top() has idled.
        assertEquals(PushViewFragment.STATUS_DISMISSING, view.fragment_status);
        assertNull(top(activity));
    }

    @Test
    public void pushViewDetachedWhileItClosesOrRedirectsDoesNotCrash() {
        // Each button gets a fresh activity, which is destroyed right after the click so that the
        // pending close or redirect work runs against a torn-down activity. The frame must still
        // end up hidden.
        for (int button : new int[] {R.id.pf_close_button, R.id.pf_redirect_button}) {
            MainActivity activity = launch();
            PushViewFragment view = openPush(activity, PUSH);
            view._view.findViewById(button).performClick();
            controller.pause().stop().destroy();
            idle(1000);
            assertEquals(View.GONE, view._view.findViewById(R.id.pf_frame_container).getVisibility());
        }
    }

    /** Stores pushes with ids (and REGTIMEs) 1, 2, ..., the last one newest. */
    private PushListManager storePushes(String... titles) throws Exception {
        // Items go into the shared manager and are then saved, so the activity launched afterwards
        // finds them on disk as unread.
        PushListManager pushes = PushListManager.sharedInstance(app);
        for (int i = 0; i < titles.length; i++) {
            // Both KEY_IDN and REGTIME are i + 1, so titles ("First", "Second") get ids 1 and 2,
            // and "Second" is the newest.
            pushes.addPushItem(new PushItem(new JSONObject(PUSH).put("KEY_IDN", i + 1).put("TITLE", titles[i]).put("REGTIME", String.valueOf(i + 1))));
        }
        pushes.savePushListToDisk();
        return pushes;
    }

    private MinimalPushList openPushList(String... titles) throws Exception {
        storePushes(titles);
        // The toolbar inbox button opens the list fragment.
        launch().findViewById(R.id.inboxBtn).performClick();
        return (MinimalPushList) top(controller.get());
    }

    @Test
    public void pushListRowsShowTheirOwnImageAndARedirectButton() throws Exception {
        MinimalPushList list = openPushList("First", "Second");
        AdapterView<?> rows = list.getView().findViewById(R.id.abs_push_list);
        // Position 0 holds "Second" (id 2), because the list shows the newest first. A null
        // convertView forces a freshly built row each time.
        View second = rows.getAdapter().getView(0, null, rows);
        View first = rows.getAdapter().getView(1, null, rows);
        // Each row shows a progress view until its own image has loaded; both must finish before
        // the buttons are checked.
        waitFor(() -> second.findViewById(R.id.mpl_image_load_progress).getVisibility() == View.GONE
                && first.findViewById(R.id.mpl_image_load_progress).getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, second.findViewById(R.id.mpl_button_group).getVisibility());
        // The row's redirect button acts like the push view's: the list closes and the web
        // fragment loads pushRedirect with that row's id, 2.
        second.findViewById(R.id.mpl_redirect_button).performClick();
        assertNull(top(controller.get()));
        WebViewFragment web = (WebViewFragment) controller.get().getFragmentManager().findFragmentById(R.id.web_fragment);
        assertEquals("http://localhost:18089/api/v2/pushRedirect?platform=GCM&p_push_idn=2", shadowOf(web._webView).getLastLoadedUrl());
    }

    @Test
    public void pushListKeepsItsRowsAndHomeButtonWhenItsViewIsMadeAgain() throws Exception {
        MinimalPushList list = openPushList("First", "Second");
        FragmentManager fragments = controller.get().getFragmentManager();
        // Detach followed by attach tears down and rebuilds only the fragment's view.
        // executePendingTransactions runs each step now instead of queueing it.
        fragments.beginTransaction().detach(list).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(list).commit();
        fragments.executePendingTransactions();

        // After the view is made again, the rows are neither lost nor added a second time, in the
        // adapter or in the manager's list.
        assertEquals(2, ((AdapterView<?>) list.getView().findViewById(R.id.abs_push_list)).getCount());
        assertEquals(2, PushListManager.sharedInstance(app).currentPushList.size());
        list.getView().findViewById(R.id.mpl_returnhome).performClick();
        assertNull(top(controller.get()));
    }

    @Test
    public void pushListMarksReadOpensDeletesAndGoesHome() throws Exception {
        PushListManager pushes = storePushes("First", "Second");
        MainActivity activity = launch();
        // Stored pushes are unread, so the toolbar badge shows at launch.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_badge).getVisibility());

        activity.findViewById(R.id.inboxBtn).performClick();
        MinimalPushList list = (MinimalPushList) top(activity);
        // Opening the list marks every push as read.
        assertEquals(0, pushes.unreadCount);
        AdapterView<?> rows = list.getView().findViewById(R.id.abs_push_list);
        assertEquals(2, rows.getCount());
        assertEquals("Second", text(rows.getAdapter().getView(0, null, rows), R.id.mpl_title));

        // Long press on position 1, which is "First" (id 1), then confirming the dialog deletes
        // it. Reloading from disk shows that only id 2 remains, so the deletion was saved.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(1, rows.getCount());
        pushes.loadPushListFromDisk();
        assertEquals(2, pushes.currentPushList.get(0).get(PushItem.KEY_IDN));

        // A tap opens the push view. Since the stored pushes have a REGTIME, the time row shows,
        // and back returns to the list.
        rows.performItemClick(null, 0, 0);
        PushViewFragment view = (PushViewFragment) top(activity);
        assertEquals("Second", text(view._view, R.id.push_title));
        assertEquals(View.VISIBLE, view._view.findViewById(R.id.time_text_view).getVisibility());
        activity.onBackPressed();
        assertTrue(top(activity) instanceof MinimalPushList);

        list.getView().findViewById(R.id.mpl_returnhome).performClick();
        assertNull(top(activity));
        // After going home, no unread pushes remain, so the badge is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_badge).getVisibility());
    }
}
