/*
 * Tests the Custom plugin's actions through Calls, with the test playing WeChat and Android. For
 * WeChat it launches the entry activities with responses; for Android it answers the permission
 * request. Each test starts the app fresh and initialises the WeChat SDK first. Answers are read
 * as status and message, and several calls stay open to receive a later WeChat answer.
 */
package com.velrenex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velrenex.jjpt.App;
import com.velrenex.jjpt.App.Calls;
import com.velrenex.jjpt.MainActivity;
import com.velrenex.plugin.wxapi.WXEntryActivity;
import com.velrenex.plugin.wxapi.WXPayEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private MainActivity activity;
    private CordovaPlugin custom;

    @Before
    public void start() throws Exception {
        activity = App.start();
        custom = App.plugin(activity, "Custom");
        // Every test begins only after initWXSDK has answered true.
        assertEquals("OK: true", Calls.exec(custom, "initWXSDK").next());
    }

    /** WeChat answering: it opens the entry activity with the response, as its SDK reads it. */
    private static Activity fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        // toBundle writes the response's own fields; the keys that follow frame them as a message
        // from the WeChat package.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        // Its arguments repeat the content, SDK version and package name put in the extras above.
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
        extras.putInt("_wxapi_command_type", resp.getType());
        Activity activity = Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup().get();
        // setup runs onCreate with this intent, and the entry activity is expected to have
        // finished itself by then.
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Android answering the permission request that the activity started. */
    private void answerPermissions(String[] permissions, int result) {
        // Requesting permissions starts an activity for result. Replying to that intent with the
        // names and results extras makes the framework call onRequestPermissionsResult, which
        // MainActivity forwards to its stored plugin.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only one result value is sent, matching the one-permission request used here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4 by 4 bitmap encoded as PNG gives a small real image for the upload and
        // download checks.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void wechatIsNotInstalledHere() throws Exception {
        // No WeChat app is installed in the test environment, so false is expected.
        assertEquals("OK: false", Calls.exec(custom, "isWXAppInstalled").next());
    }

    @Test
    public void wechatLoginAnswerReachesTheCallback() throws Exception {
        Calls login = Calls.exec(custom, "wechatLogin", new JSONObject().put("state", "s1"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        resp.state = "s1";
        resp.lang = "zh_CN";
        resp.country = "CN";
        fromWeChat(WXEntryActivity.class, resp);
        // Drops the four-character OK prefix, then parses the JSON answer.
        JSONObject answer = new JSONObject(login.next().substring("OK: ".length()));
        assertEquals("c1 s1 zh_CN CN", answer.getString("code") + " " + answer.getString("state") + " "
            + answer.getString("lang") + " " + answer.getString("country"));

        // A new call reuses the response with the auth-denied code and expects an error with the
        // login-failure text.
        Calls denied = Calls.exec(custom, "wechatLogin", new JSONObject().put("state", "s2"));
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        fromWeChat(WXEntryActivity.class, resp);
        assertEquals("ERROR: 登录失败", denied.next());
    }

    @Test
    public void wechatPayChecksTheOrderAndReportsWechatsAnswer() throws Exception {
        // With no order argument, this error comes first.
        assertEquals("ERROR: Please enter order information", Calls.exec(custom, "wechatPay").next());
        String[] fields = {"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp", "sign"};
        JSONObject order = new JSONObject();
        for (String field : fields) {
            order.put(field, "x");
        }
        // Each of the seven fields in turn is blanked in a copy of the full order, and the error
        // must name that field.
        for (String field : fields) {
            JSONObject missing = new JSONObject(order.toString()).put(field, "");
            assertEquals("ERROR: " + field + " is empty", Calls.exec(custom, "wechatPay", missing).next());
        }
        Calls pay = Calls.exec(custom, "wechatPay", order);
        // The first answer is an error, yet the same call is expected to receive WeChat's pay
        // answers afterwards.
        assertEquals("ERROR: unifiedorder requst failured.", pay.next());

        PayResp resp = new PayResp();
        fromWeChat(WXPayEntryActivity.class, resp);
        // A default PayResp has code 0 and an empty errStr, which gives OK.
        assertEquals("OK: {\"errStr\":\"\",\"code\":0}", pay.next());
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.errStr = "fail";
        fromWeChat(WXPayEntryActivity.class, resp);
        // ERR_COMM is -1 and gives ERROR carrying the errStr.
        assertEquals("ERROR: {\"errStr\":\"fail\",\"code\":-1}", pay.next());
    }

    @Test
    public void alipayPayAnswersByResultStatus() throws Exception {
        assertEquals("ERROR: Please enter order information", Calls.exec(custom, "alipayPay", "").next());
        String[][] cases = {{"6001", "ERROR", "支付失败"}, {"9000", "OK", "支付成功"}, {"8000", "OK", "支付结果确认中"}};
        try {
            for (String[] c : cases) {
                // PayTask.resultStatus sets the status each pay call yields here: 6001 is expected
                // as ERROR, and 9000 and 8000 as OK, with memo and result empty.
                PayTask.resultStatus = c[0];
                assertEquals(c[1] + ": {\"resultStatus\":\"" + c[0] + "\",\"memo\":\"\",\"result\":\"\"}",
                    Calls.exec(custom, "alipayPay", "app_id=1&biz_content=x").next());
                // Idling lets the posted toast show before its text is read.
                App.idle();
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Restored so later tests see 6001 again.
            PayTask.resultStatus = "6001";
        }
    }

    @Test
    public void shareSendsImagesAndReportsWechatsAnswer() throws Exception {
        assertEquals("ERROR: type is empty", Calls.exec(custom, "share", new JSONObject().put("type", "")).next());
        JSONObject image = new JSONObject().put("type", "wechatImage");
        assertEquals("ERROR: scene is empty", Calls.exec(custom, "share", new JSONObject(image.toString()).put("scene", "")).next());
        image.put("scene", "session");

        // NO_WRAP keeps the Base64 free of line breaks.
        Calls share = Calls.exec(custom, "share", new JSONObject(image.toString()).put("imageBase64", Base64.encodeToString(png(), Base64.NO_WRAP)));
        // Nothing may arrive before WeChat answers.
        assertTrue(share.quiet());
        // A default response gives the success text. The same call then takes a cancel as ERROR,
        // so the callback stays open after answering.
        fromWeChat(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals("OK: 微信分享成功", share.next());
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        fromWeChat(WXEntryActivity.class, cancelled);
        assertEquals("ERROR: 分享失败", share.next());

        try (App.Server server = new App.Server()) {
            server.files.put("/img/a.png", png());
            // Sharing to the timeline by URL is expected to fetch the image exactly once and to
            // send nothing back yet.
            assertTrue(Calls.exec(custom, "share", new JSONObject(image.toString()).put("scene", "timeline")
                .put("imageUrl", server.url("/img/a.png"))).quiet());
            assertEquals(1, (int) server.hits.get("/img/a.png"));
        }
    }

    @Test
    public void localImageIsSharedOnceStorageIsGranted() throws Exception {
        try (App.Server server = new App.Server()) {
            server.files.put("/img/a.png", png());
            JSONObject local = new JSONObject().put("type", "wechatImage").put("scene", "session")
                .put("tag", "local").put("imageUrl", server.url("/img/a.png"));
            String[] permissions = {STORAGE};

            // Tagged local, the share first asks for storage permission.
            Calls denied = Calls.exec(custom, "share", local);
            assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            answerPermissions(permissions, PackageManager.PERMISSION_DENIED);
            // A denial is reported as OK with notPermission, not as an error.
            assertEquals("OK: notPermission", denied.next());

            Calls granted = Calls.exec(custom, "share", local);
            // The grant is also set on the shadow application, so the app's permission state
            // matches the granted answer.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
            answerPermissions(permissions, PackageManager.PERMISSION_GRANTED);
            // Once granted, the call answers OK with an empty message, and the image is expected
            // on disk afterwards.
            assertEquals("OK: ", granted.next());
            // Expected under Downloads in a jingji folder, named after the URL's last segment.
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jingji/a.png");
            // Waits for the full length before comparing bytes, since the file may still be
            // growing.
            App.await("image downloaded", () -> saved.length() == png().length);
            assertArrayEquals(png(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void appIntactGivesTheSigningCertificatesSha256() throws Exception {
        // Four arbitrary bytes serve as the signing certificate.
        byte[] certificate = {0x30, 0x01, 0x02, 0x03};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
            new Signature[] {new Signature(certificate)};
        // Uppercase hex with two digits per byte: byte 0x0A gives 0A, so the 32-byte digest gives
        // 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            hex.append(String.format("%02X", b));
        }
        assertEquals("OK: " + hex, Calls.exec(custom, "appIntact").next());
    }
}
