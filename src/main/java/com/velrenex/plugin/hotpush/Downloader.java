/*
 * Downloads a URL with a blocking HTTP GET and reports the outcome to a CallbackResult as a
 * string. One overload writes the body into a shareData folder under the app's external files
 * directory through FileUtils.saveToShareDataDir. The other writes the body to a path the caller
 * gives, through FileUtils.createFile. Both report "ok" when a file is written and "fail" when the
 * write fails. They report the status code for any response other than 200, and a fixed message on
 * IOException.
 */
package com.velrenex.plugin.hotpush;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {


    // 下载文件,保存到shareData目录下
    public static void downloadFile(Context context, String url, String fileName, CallbackResult callbackResult){
        System.out.println( "file download url --> " + url);
        HttpURLConnection conn = null;
        try {
            URL original = new URL(url);
            conn = (HttpURLConnection)original.openConnection();
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            // Only 200 counts as success; a 404, for example, is reported as "download fail!
            // status code: 404".
            if(status == HttpURLConnection.HTTP_OK){
                File file = FileUtils.saveToShareDataDir(fileName,"shareData", context, conn.getInputStream());
                // saveToShareDataDir returns null when fileName resolves outside shareData or when
                // writing fails.
                if(file != null) {
                    callbackResult.result("ok");
                }else{
                    callbackResult.result("fail");
                }
            }else{
                callbackResult.result("download fail! status code: " + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callbackResult.result("download fail! IOException!");
        } finally {
            // This runs on every path, including after an IOException, so the connection is always
            // released.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    // 下载文件到指定目录
    public static void downloadFile(String url,String filePath, CallbackResult callbackResult){
        System.out.println( "file download url --> " + url);
        HttpURLConnection conn = null;
        try {
            URL original = new URL(url);
            conn = (HttpURLConnection)original.openConnection();
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            if(status == HttpURLConnection.HTTP_OK){
                // filePath must contain a separator, because createFile treats the text before the
                // last one as the directory to create.
                boolean is = FileUtils.createFile(conn.getInputStream(),filePath);
                if(is) {
                    callbackResult.result("ok");
                }else {
                    callbackResult.result("fail");
                }
            }else{
                callbackResult.result("download fail! status code: " + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callbackResult.result("download fail! IOException!");
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

}
