/*
 * Checks the plugins registered at first start, the bundled page loaded then, and the start page a
 * later start takes from appInfo.json.
 */
package com.velrenex.jjpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrenex.plugin.Custom;
import com.velrenex.plugin.hotpush.HotPush;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCopiesTheWebContentAndTheNextStartLoadsIt() throws Exception {
        MainActivity activity = App.start();
        assertEquals("file:///android_asset/www/index.html", App.loadedUrl(activity));
        assertTrue(App.plugin(activity, "HotPush") instanceof HotPush);
        assertTrue(App.plugin(activity, "Custom") instanceof Custom);

        File files = activity.getFilesDir();
        File appInfo = new File(files, "appInfo.json");
        // The test polls for appInfo.json rather than expecting it when start returns.
        App.await("appInfo.json", appInfo::exists);
        String version = new File(files, "hotpush/1.0.0").getPath();
        assertEquals("file://" + version, new JSONObject(App.read(appInfo)).getString("startPageUrl"));
        assertEquals(new String(activity.getAssets().open("www/index.html").readAllBytes(), "UTF-8"),
            App.read(new File(version, "www/index.html")));

        // A fresh start joins that start page with the launch page's path.
        assertEquals("file://" + version + "/www/index.html", App.loadedUrl(App.start()));
    }
}
