/*
 * Starts the Cordova web view on the start page recorded in appInfo.json under the files
 * directory, or on the configured launch page when none is recorded. It forwards permission
 * results to the plugin in the static field when one is set.
 */
package com.velrenex.jjpt;

import android.os.Bundle;

import com.velrenex.plugin.Custom;
import com.velrenex.plugin.hotpush.FileUtils;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;

public class MainActivity extends CordovaActivity {

    // 请求权限的插件，权限结果回传给它
    public static Custom plugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HotPush 写入的启动页（appInfo.json），没有时用 config.xml 的启动页
        String startPageUrl = FileUtils.readFileToJSONObject(getFilesDir().getPath() + File.separator + "appInfo.json")
            .optString("startPageUrl");
        // optString gives "" for an absent key, so a missing startPageUrl takes this branch.
        if (startPageUrl.equals("")) {
            loadUrl(launchUrl);
        } else {
            // The asset prefix is cut from launchUrl and the rest is appended: a start page D with
            // launch page asset-prefix/www/index.html loads D/www/index.html.
            loadUrl(startPageUrl + launchUrl.replace("file:///android_asset", ""));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (plugin != null) {
            try {
                plugin.permissionsResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
