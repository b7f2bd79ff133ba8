package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.dranenix.dreamapp_android.infobase.InfoBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest extends AppTestBase {

    @Test
    public void launchRegistersDeviceAndReportsVisitsActionsAndEnding() {
        MainActivity activity = launch();
        InfoBase ib = InfoBase.sharedInstance(app);
        // launch returns once the splash is gone, but tracking posts arrive asynchronously, so
        // each check waits until the backend has recorded them.
        waitFor(() -> !backend.posts("trackDevice").isEmpty());

        Map<String, String> device = backend.device(ib.adID);
        assertEquals(ib.regid, device.get("push_token"));
        assertEquals("2.2.12", device.get("app_version"));
        assertEquals("ddaymanagercom", device.get("shop_key"));
        assertEquals(ib.regid, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString(InfoBase.PROPERTY_REG_ID, null));

        // Counting first keeps the check independent of how many visits the launch itself sent.
        // The pause/resume must add exactly one more.
        int visits = backend.posts("sendVisited").size();
        controller.pause().resume();
        waitFor(() -> backend.posts("sendVisited").size() == visits + 1);
        assertEquals(ib.adID, posted("sendVisited", "device_code").get(visits));

        // The refresh click must be logged under the Toolbar:webViewRefresh message, and back from
        // the start page must post the ending for this device.
        activity.findViewById(R.id.refreshButton).performClick();
        waitFor(() -> posted("logAppActivity", "log_message").contains("Toolbar:webViewRefresh"));
        activity.onBackPressed();
        waitFor(() -> posted("logEntryEnding", "device_code").contains(ib.adID));
    }

    @Test
    public void storedRegistrationOfThisAppVersionIsReusedWithoutRegistering() {
        // The token is stored together with appVersion. The test expects this pair to be taken as
        // current, so the first trackDevice post carries stored-token instead of a fresh
        // registration.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(InfoBase.PROPERTY_REG_ID, "stored-token").putInt("appVersion", 74).commit();
        launch();

        waitFor(() -> !backend.posts("trackDevice").isEmpty());
        assertEquals("stored-token", posted("trackDevice", "push_token").get(0));
        assertEquals("stored-token", InfoBase.sharedInstance(app).regid);
    }

    @Test
    public void refreshedTokenIsRegisteredAgainThroughTheManifestsListenerService() {
        // resolveService checks the manifest's intent filter. The service is then started directly
        // with the same intent, and the test waits until a token has been written to the
        // preferences.
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        ResolveInfo listener = app.getPackageManager().resolveService(refresh, 0);
        assertEquals(InfoBase.MyInstanceIDListenerService.class.getName(), listener.serviceInfo.name);

        Robolectric.buildService(InfoBase.MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        SharedPreferences stored = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        waitFor(() -> stored.getString(InfoBase.PROPERTY_REG_ID, null) != null);
        assertEquals(InfoBase.sharedInstance(app).regid, stored.getString(InfoBase.PROPERTY_REG_ID, null));
    }
}
