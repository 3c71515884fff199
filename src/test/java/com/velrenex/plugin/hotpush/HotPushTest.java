/*
 * Tests the HotPush plugin against a local server. Before each test the app starts and the test
 * waits until the bundled release has been read; it then points the local chcp.json at the server.
 * release publishes a newer chcp.json and a manifest of file hashes, check repeats checkAppUpdate
 * until a settled answer, and the tests assert answers and installed files. JUnit builds a new
 * instance per test, so each test has its own server, closed after it.
 */
package com.velrenex.plugin.hotpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrenex.jjpt.App;
import com.velrenex.jjpt.App.Calls;
import com.velrenex.jjpt.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotPushTest {

    /**
     * RELEASE matches the bundled web content, as the wait in start expects; NEW is what release
     * publishes.
     */
    private static final String RELEASE = "2026.08.01-00.00.00";
    private static final String NEW = "2026.09.01-00.00.00";

    private final App.Server server;
    private MainActivity activity;
    private CordovaPlugin hotPush;
    private File www;

    public HotPushTest() throws Exception {
        server = new App.Server();
    }

    @Before
    public void start() throws Exception {
        activity = App.start();
        hotPush = App.plugin(activity, "HotPush");
        www = new File(activity.getFilesDir(), "hotpush/1.0.0/www");
        // the first start has copied the web content and read its chcp.json
        App.await("release read", () -> call("getVersionInfo").equals("OK: 1.0.0-" + RELEASE));
        // Points content_url at this test's server, keeping the identifier and release.
        App.write(new File(www, "chcp.json"), config("com.velrenex.jjpt", RELEASE, server.url("/www/")));
    }

    @After
    public void stop() {
        server.close();
    }

    private String call(String action) {
        try {
            // Checked exceptions become AssertionError, so call works inside await's lambda.
            return Calls.exec(hotPush, action).next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** checkAppUpdate, again while the check or download before it is still going on. */
    private String check() throws Exception {
        String answer = "";
        // At most 50 rounds. Any answer other than the two in-progress ones ends the loop;
        // otherwise the last answer is returned.
        for (int i = 0; i < 50; i++) {
            // a check overwrites the downloaded chcp.json, which a starting download is hashing
            Thread.sleep(300);
            answer = call("checkAppUpdate");
            if (!answer.equals("OK: downloadUpdate") && !answer.equals("OK: checkWait")) {
                break;
            }
        }
        return answer;
    }

    private static String config(String identifier, String release, String contentUrl) throws Exception {
        return new JSONObject().put("android_identifier", identifier).put("release", release)
            .put("content_url", contentUrl).toString();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // %032x restores the leading zeros BigInteger drops: a digest starting with byte 0x0f
        // would otherwise give 31 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The server's new release: its chcp.json and a manifest listing each file with the hash given. */
    private void release(String... fileAndHash) throws Exception {
        server.put("/www/chcp.json", config("com.velrenex.jjpt", NEW, server.url("/www/")));
        JSONArray manifest = new JSONArray();
        // Arguments are read in pairs, file name then hash.
        for (int i = 0; i < fileAndHash.length; i += 2) {
            manifest.put(new JSONObject().put("file", fileAndHash[i]).put("hash", fileAndHash[i + 1]));
        }
        server.put("/www/chcp.manifest", manifest.toString());
    }

    @Test
    public void sameReleaseOnTheServerIsTheLastVersion() throws Exception {
        server.put("/www/chcp.json", config("com.velrenex.jjpt", RELEASE, server.url("/www/")));
        assertEquals("OK: lastVersion", check());
    }

    @Test
    public void newReleaseIsDownloadedCheckedAndInstalled() throws Exception {
        String page = "<p>new</p>";
        server.put("/www/index.html", page);
        server.put("/www/app.js", "var a;");
        release("index.html", md5(page), "app.js", md5("var a;"));

        // The first check finds the new release; the next answer is expected once the download has
        // finished.
        assertEquals("OK: newVersion", check());
        assertEquals("OK: waitUpdate", check());
        File newVersion = new File(activity.getFilesDir(), "hotpush/1.0.0-" + NEW);
        assertEquals(page, App.read(new File(newVersion, "www/index.html")));
        assertEquals("var a;", App.read(new File(newVersion, "www/app.js")));
        // The new version's chcp.json must equal the server's file exactly.
        assertEquals(new String(server.files.get("/www/chcp.json"), "UTF-8"), App.read(new File(newVersion, "www/chcp.json")));

        // A paused update is refused by install until restoreUpdate.
        assertEquals("OK: ok", call("pauseUpdate"));
        assertEquals("OK: pauseUpdate", call("installUpdate"));
        assertEquals("OK: ok", call("restoreUpdate"));
        assertEquals("OK: nowUpdate", call("installUpdate"));
        String startPage = "file://" + newVersion.getPath();
        // Installing records the new start page in appInfo.json, and the page reloads from it.
        assertEquals(startPage, new JSONObject(App.read(new File(activity.getFilesDir(), "appInfo.json"))).getString("startPageUrl"));
        App.await("new start page after 3 s", () -> (startPage + "/www/index.html").equals(App.loadedUrl(activity)));
        // nothing is ready now: the start page stays
        assertEquals("OK: pauseUpdate", call("installUpdate"));
        assertEquals(startPage + "/www/index.html", App.loadedUrl(App.start()));
    }

    @Test
    public void failedDownloadsAndChecksAreAnswered() throws Exception {
        server.put("/www/index.html", "<p>new</p>");
        release("index.html", md5("<p>new</p>"), "missing.js", md5("x"));
        assertEquals("OK: newVersion", check());
        assertEquals("OK: 文件下载异常，请稍后再试！", check());
        // missing.js is a 404, and it is expected to be requested three times in all.
        assertEquals(3, (int) server.hits.get("/www/missing.js"));

        // A hash that differs from the served file fails the check.
        release("index.html", md5("something else"));
        assertEquals("OK: newVersion", check());
        assertEquals("OK: 新版本部分文件校验失败，请稍后再试！", check());

        server.files.remove("/www/chcp.manifest");
        // Without the manifest, every check answers the same error.
        assertEquals("OK: download file list err!", check());
        assertEquals("OK: download file list err!", check());

        // The delay keeps the first check open, so an immediate second one gets checkWait.
        server.delayMillis = 500;
        Calls first = Calls.exec(hotPush, "checkAppUpdate");
        assertEquals("OK: checkWait", call("checkAppUpdate"));
        // Drains the first call before moving on.
        first.next();
        // A foreign identifier on the server fails the release check.
        server.put("/www/chcp.json", config("com.other.app", NEW, server.url("/www/")));
        assertEquals("OK: check android_identifier or release fail!", check());
        // With the server gone, the config can't be downloaded.
        server.close();
        assertEquals("OK: download config file err!", check());

        // A foreign identifier in the local chcp.json gives its own error.
        App.write(new File(www, "chcp.json"), config("com.other.app", RELEASE, server.url("/www/")));
        assertEquals("OK: android_identifier_err!", check());
    }

    @Test
    public void missingLocalManifestDownloadsEveryFile() throws Exception {
        // Without a local manifest, the update still downloads and completes.
        assertTrue(new File(www, "chcp.manifest").delete());
        server.put("/www/index.html", "<p>new</p>");
        release("index.html", md5("<p>new</p>"));
        assertEquals("OK: newVersion", check());
        assertEquals("OK: waitUpdate", check());
    }

    @Test
    public void failedCopyOfTheRunningVersionIsAnswered() throws Exception {
        // a file that can't be copied (a link to nothing), listed before one that can
        Files.createSymbolicLink(new File(www, "gone.js").toPath(), Paths.get("nowhere.js"));
        // listFiles order isn't fixed, so empty 0.js, 1.js and so on are added until gone.js is no
        // longer last.
        for (int i = 0; www.listFiles()[www.listFiles().length - 1].getName().equals("gone.js"); i++) {
            App.write(new File(www, i + ".js"), "");
        }
        server.put("/www/index.html", "<p>new</p>");
        release("index.html", md5("<p>new</p>"));
        assertEquals("OK: newVersion", check());
        // The copy failure is answered with the same text as a failed download.
        assertEquals("OK: 文件下载异常，请稍后再试！", check());
    }

    @Test
    public void pushListenerIsKeptAndUnknownActionsAnswered() throws Exception {
        Calls listener = new Calls();
        // The listener is accepted and is sent nothing within half a second.
        assertTrue(hotPush.execute("registerPushListener", new JSONArray(), listener));
        assertTrue(listener.quiet());
        Calls unknown = new Calls();
        // An unknown action returns false yet still answers OK with not function!.
        assertFalse(hotPush.execute("noSuchAction", new JSONArray(), unknown));
        assertEquals("OK: not function!", unknown.next());
    }
}
