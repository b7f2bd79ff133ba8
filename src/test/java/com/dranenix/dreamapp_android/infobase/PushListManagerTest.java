/*
 * Runs PushListManager through add, save, reload, delete and mark-read, checking a compact "idns
 * unread count" string after each step.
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

@RunWith(RobolectricTestRunner.class)
public class PushListManagerTest extends AppTestBase {

    private static PushItem push(int idn) throws Exception {
        return new PushItem(new JSONObject().put(PushItem.KEY_IDN, idn).put(PushItem.KEY_TITLE, "Push " + idn));
    }

    /**
     * Lists the idns in list order, then the unread count; three unread pushes added 1, 2, 3 give
     * "3 2 1 unread 3".
     */
    private static String idns(PushListManager pushes) {
        StringBuilder idns = new StringBuilder();
        for (PushItem item : pushes.currentPushList) {
            idns.append(item.get(PushItem.KEY_IDN)).append(' ');
        }
        return idns.toString().trim() + " unread " + pushes.unreadCount;
    }

    @Test
    public void pushesAreKeptNewestFirstSavedLoadedDeletedAndMarkedRead() throws Exception {
        PushListManager pushes = new PushListManager(app);
        pushes.addPushItem(push(1));
        pushes.addPushItem(push(2));
        pushes.addPushItem(push(3));
        // Each add puts the new push first and counts it as unread.
        assertEquals("3 2 1 unread 3", idns(pushes));
        pushes.savePushListToDisk();
        // A new manager on the same app reads the list that savePushListToDisk wrote.
        assertEquals("3 2 1 unread 3", idns(new PushListManager(app)));

        assertTrue(pushes.deletePushItem(2));
        // An idn that is absent returns false and changes nothing. After index 0 (idn 3) is
        // removed, only 1 is left, and unread stays 3 because deleting does not lower the count.
        assertFalse(pushes.deletePushItem(9));
        pushes.deletePushItemAtIndex(0);
        assertEquals("1 unread 3", idns(pushes));

        pushes.markAsAllRead();
        assertEquals("1 unread 0", idns(pushes));
        // The reload shows unread 0 but still holds 3 2 1, so markAsAllRead saved the read state
        // while the deletions, made after the last save, were not saved.
        assertEquals("3 2 1 unread 0", idns(new PushListManager(app)));
    }
}
