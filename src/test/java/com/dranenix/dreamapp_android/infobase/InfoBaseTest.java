/*
 * Checks InfoBase against skin data, push redirect URLs and the local backend on port 18089.
 * withSkinData sets the skin directly, so the getters run without a request. The last two tests
 * use real requests, and the test thread waits on the callbacks with waitFor.
 */
package com.dranenix.dreamapp_android.infobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranenix.dreamapp_android.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoBaseTest extends AppTestBase {

    /**
     * The given text goes into the JSON verbatim, so it must be a valid JSON value; "{}" gives
     * {"success":true,"data":{}}, while null clears _skinInfo so that no skin is loaded.
     */
    private InfoBase withSkinData(String data) throws Exception {
        InfoBase ib = InfoBase.sharedInstance(app);
        ib._skinInfo = data == null ? null : new JSONObject("{\"success\":true,\"data\":" + data + "}");
        return ib;
    }

    @Test
    public void themeColorGetsAnOpaqueAlphaOrFallsBackToTheDefault() throws Exception {
        // No skin, an empty theme_color and a missing key all fall back to #ffff6975, while
        // #123456 gains the ff alpha prefix to become #ff123456.
        assertEquals("#ffff6975", withSkinData(null).themeColor());
        assertEquals("#ff123456", withSkinData("{\"theme_color\":\"#123456\"}").themeColor());
        assertEquals("#ffff6975", withSkinData("{\"theme_color\":\"\"}").themeColor());
        assertEquals("#ffff6975", withSkinData("{}").themeColor());
    }

    @Test
    public void buildVersionCheckIsTrueOnlyForANewerStoreBuild() throws Exception {
        // 74 gives false and 75 gives true, which pins the build number the app compares against.
        // No skin, or a skin without app_build_version_and, gives false.
        assertFalse(withSkinData(null).checkBuildVersion());
        assertFalse(withSkinData("{}").checkBuildVersion());
        assertFalse(withSkinData("{\"app_build_version_and\":74}").checkBuildVersion());
        assertTrue(withSkinData("{\"app_build_version_and\":75}").checkBuildVersion());
    }

    @Test
    public void redirectUrlUsesTheV2ActionForV2Events() {
        InfoBase ib = InfoBase.sharedInstance(app);
        // An empty event type uses /api/pushRedirect and V2_SALE uses /api/v2/pushRedirect; the
        // push idn goes in p_push_idn.
        assertEquals("http://localhost:18089/api/pushRedirect?platform=GCM&p_push_idn=42", ib.createRedirectURL(42, ""));
        assertEquals("http://localhost:18089/api/v2/pushRedirect?platform=GCM&p_push_idn=7", ib.createRedirectURL(7, "V2_SALE"));
    }

    @Test
    public void skinOfAShopTheBackendDoesNotKnowFails() throws Exception {
        // An empty temporary folder as the data folder holds no shop files, so the skin request
        // finds no data and the callback gets false.
        startBackend(Files.createTempDirectory("no-shops"));
        List<Boolean> results = new ArrayList<>();
        InfoBase.sharedInstance(app).getSkinInfo((name, success) -> results.add(success));

        waitFor(() -> !results.isEmpty());
        assertEquals(false, results.get(0));
    }

    @Test
    public void failedRequestsAreRetriedUntilTheBackendAnswers() throws Exception {
        // Both requests are made while the backend is down, and a second thread brings it back
        // after one second.
        backend.stop();
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(1000);
                startBackend(DATA);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        restart.start();
        InfoBase ib = InfoBase.sharedInstance(app);
        List<Boolean> results = new ArrayList<>();
        ib.getSkinInfo((name, success) -> results.add(success));
        ib.getOrderParseMap();

        // The skin callback must fire twice, false for the failed attempt and then true after the
        // retry. orderParseMap becomes non-null only when the retried order-parse-map request
        // succeeds.
        waitFor(() -> results.size() == 2 && ib.orderParseMap() != null);
        restart.join();
        assertEquals("[false, true]", results.toString());
        // Three side menu items must come from the data the retried requests loaded.
        assertEquals(3, ib.sideMenuItems().size());
    }
}
