package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dranenix.dreamapp_android.infobase.InfoBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void launchFetchesSkinBuildsMenuAndLoadsShop() {
        MainActivity activity = launch();
        InfoBase ib = InfoBase.sharedInstance(app);

        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://localhost:18089/shop/index.html", shadowOf(web).getLastLoadedUrl());
        ListView menu = activity.findViewById(R.id.sidemenu_list);
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_toolbar).getVisibility());
        assertEquals(0xff3366cc, ((ColorDrawable) activity.findViewById(R.id.webview_toolbar).getBackground()).getColor());
        assertNotNull(ib.orderParseMap());
        assertNotNull(ib.autoPushUrlMap());
    }
}
