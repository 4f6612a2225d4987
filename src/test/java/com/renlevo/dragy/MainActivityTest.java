/*
 * Starts the page with no argument and checks that each of the four expected plugins is registered
 * on its bridge. It then checks two fresh-install answers: photo sync state is off, and the
 * notification permission is still to be prompted.
 */
package com.renlevo.dragy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheFourPluginsAndAnswersThePage() throws Exception {
        Page app = Page.start(null);
        for (String plugin : new String[]{"DragyShare", "DragyWidget", "DragyPhotoSync", "PushNotifications"}) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        JSONObject status = app.call("DragyPhotoSync.getStatus", "{}");
        assertEquals("off", status.getString("state"));
        assertEquals("{\"receive\":\"prompt\"}", app.call("PushNotifications.checkPermissions", "{}").toString());
    }
}
