/*
 * Checks that the minimal and the modern side-menu adapters render the same rows from the same
 * item list. Each row has the icon for its type and a title, and the inbox row has a badge driven
 * by PushListManager's unreadCount. The "inbox" and "android_appstore" rows show fixed texts
 * ("Inbox", "Rate this app") instead of the given title, while the other types show the title they
 * were built with.
 */
package com.dranenix.dreamapp_android.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.AppTestBase;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SideMenuAdapterTest extends AppTestBase {
    /**
     * Parallel arrays: TYPES[i] must render ICONS[i], and rows() depends on the adapter keeping
     * the item order.
     */
    private static final String[] TYPES = {"inbox", "android_appstore", "link", "tel", "share_applink", "coupon"};
    private static final int[] ICONS = {R.drawable.ic_envelope, R.drawable.ic_write, R.drawable.ic_open_link,
            R.drawable.ic_tel, R.drawable.ic_party9, R.drawable.ic_item};

    private ArrayList<SideMenuItem> items() {
        ArrayList<SideMenuItem> items = new ArrayList<>();
        for (String type : TYPES) {
            // Only type and title vary; the remaining two arguments are an empty string and null.
            items.add(new SideMenuItem(type, "Title " + type, "", null));
        }
        return items;
    }

    /** Row texts, icons and the inbox badge, for one adapter and its row views' ids. */
    private String rows(ArrayAdapter<SideMenuItem> adapter, int text, int image, int badge, int badgeText) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with no convertView, inside a throwaway FrameLayout parent.
            View row = adapter.getView(i, null, new FrameLayout(app));
            // The drawable's source resource id is compared to the expected icon, with the type
            // name as the failure message.
            int icon = shadowOf(((ImageView) row.findViewById(image)).getDrawable()).getCreatedFromResId();
            assertEquals(TYPES[i], ICONS[i], icon);
            shown.append(((TextView) row.findViewById(text)).getText()).append('|');
            // A visible badge adds "(text)|" right after its row's title.
            if (row.findViewById(badge).getVisibility() == View.VISIBLE) {
                shown.append('(').append(((TextView) row.findViewById(badgeText)).getText()).append(")|");
            }
        }
        return shown.toString();
    }

    @Test
    public void bothMenuStylesShowIconsNamesAndTheUnreadBadgeWithNFromTen() {
        PushListManager pushes = PushListManager.sharedInstance(app);
        // Unread count to badge: 0 gives no badge, 9 gives "(9)", and 10 gives "(N)", so counts
        // from ten up show N.
        for (int unread : new int[] {0, 9, 10}) {
            pushes.unreadCount = unread;
            String badge = unread == 0 ? "" : unread < 10 ? "(9)|" : "(N)|";
            String expected = "Inbox|" + badge + "Rate this app|Title link|Title tel|Title share_applink|Title coupon|";
            assertEquals(expected, rows(new MinimalSideMenuAdapter(app, R.layout.fragment_minimalsidemenu_list, items()),
                    R.id.minimal_side_text, R.id.minimal_side_image, R.id.ms_badge, R.id.ms_badge_text));
            assertEquals(expected, rows(new ModernSideMenuAdapter(app, R.layout.fragment_modernsidemenu_list, items()),
                    R.id.modern_side_text, R.id.modern_side_image, R.id.modern_side_badge, R.id.modern_side_badge_text));
        }
    }
}
