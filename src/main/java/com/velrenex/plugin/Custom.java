/*
 * Implements a Cordova plugin that the JavaScript layer calls through execute to start Alipay and
 * WeChat payments, WeChat login and image sharing, and to check whether WeChat is installed or get
 * a SHA-256 fingerprint of the app's signing certificate. Most actions store the caller's
 * CallbackContext in the static callbackCon, and the static log and logErr helpers later send
 * kept-alive results through it, so a newer call redirects replies meant for one still pending.
 * The static wxAPI is shared by every WeChat action and must already exist, from initWXSDK or
 * getWxAPI. Image sharing may download on the Cordova thread pool and send the WeChat request from
 * the download callback; without storage permission it saves the options, asks for permission, and
 * permissionsResult replays them.
 */
package com.velrenex.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.velrenex.jjpt.MainActivity;
import com.velrenex.plugin.hotpush.CallbackResult;
import com.velrenex.plugin.hotpush.Downloader;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义
 */
public class Custom extends CordovaPlugin {

    //微信参数
    public static IWXAPI wxAPI;
    /**
     * Application context captured in initialize; static so the static helpers and the download
     * callbacks can reach it.
     */
    private static Context ctx;
    private static final String CUSTOM_TAG = "[Custom] ";

    /**
     * Set in initialize from the host activity; appIntact passes it to getSignInfo to fingerprint
     * this app's own certificate.
     */
    private static String packageName="";
    /**
     * Used both to create and to register wxAPI; the appid field sent from JavaScript in wechatPay
     * goes into the PayReq separately.
     */
    private static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";

    //微信支付日志
    public static final String WECHAT_PAY_TAG = "Wechat pay: ";

    //支付宝支付日志
    private static final String ALIPAY_PAY_TAG = "AliPay pay: ";

    //支付宝支付 请求码
    private static final int ALIPAY_PAY_SDK_FLAG = 1;

    //与js层交互最终 目标回调对象
    public static CallbackContext callbackCon;


    /**
     * Null until initialize runs; initWXSDK reads the activity from it.
     */
    CordovaInterface cordovaObj =null;
    /**
     * Runs once when Cordova loads the plugin, before any execute call, and fills ctx, packageName
     * and publicDownloadPath. setVolumeControlStream makes the hardware volume keys adjust the
     * music stream while this activity is in front.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity activity =cordova.getActivity();
        ctx = activity.getApplicationContext();
        // Field initializers run at construction, before initialize, so this assignment replaces
        // the empty default; the folder is the public Downloads directory plus "jingji" and is
        // only created later by checkDownloadPath.
        publicDownloadPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath()+ File.separator+"jingji";
        packageName = activity.getPackageName();
        cordovaObj = cordova;
        cordova.getActivity()
                .setVolumeControlStream(AudioManager.STREAM_MUSIC);//打开多媒体键控制多媒体的音量
    }

    /**
     * Hashes the package's first signing certificate with the algorithm named by methodType and
     * sends the uppercase hex through log as a kept-alive OK result. An unknown methodType, a
     * package that isn't found, or any exception leaves retValue as the empty string, and the
     * finally block still sends it, so JavaScript gets a reply either way.
     */
    public void getSignInfo(Context context, String packageNameTmp,String methodType) {
        String retValue = "";
        try {
            if (context != null) {
                Signature[] signaturesArray = getSignatures(context, packageNameTmp);
                if (signaturesArray != null) {
                    // An empty signature array throws here; the catch below turns that into an
                    // empty-string reply.
                    Signature signatures = signaturesArray[0];
                    if (MD5.equals(methodType)) {
                        retValue = getSignatureString(signatures, MD5);
                    } else if (SHA1.equals(methodType)) {
                        retValue = getSignatureString(signatures, SHA1);
                    } else if (SHA256.equals(methodType)) {
                        retValue = getSignatureString(signatures, SHA256);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            log(retValue);
        }
    }

    /**
     * Returns null when the package isn't installed, which getSignInfo treats as having nothing to
     * report.
     */
    private Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo = null;
        Signature[] signatures = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signatures;
    }

    /**
     * These strings are both the methodType values getSignInfo accepts and the algorithm names
     * handed to MessageDigest.getInstance.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";

    /**
     * Turns each digest byte into two hex digits. Masking with 0xFF makes the byte unsigned: byte
     * -1 becomes 255, giving "ff"; byte 10 gives "a", which has length 1 and so is padded to "0a".
     * Uppercasing then yields text such as "0AFF..."; a 32-byte SHA-256 digest becomes 64
     * characters. An algorithm name the provider rejects returns "".
     */
    private String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        String fingerPrint = "";
        try {
            StringBuffer buffer = new StringBuffer();
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                digest.reset();
                digest.update(hexBytes);
                byte[] byteArray = digest.digest();
                for (int i = 0; i < byteArray.length; i++) {
                    if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                        buffer.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                    } else {
                        buffer.append(Integer.toHexString(0xFF & byteArray[i]));
                    }
                }
                fingerPrint = buffer.toString().toUpperCase();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerPrint;
    }

    /**
     * Creates the shared instance only on the first call and returns the same object afterwards;
     * unlike initWXSDK it does not call registerApp.
     */
    public static IWXAPI getWxAPI(Context ctx) {
        if(wxAPI==null){
            wxAPI = WXAPIFactory.createWXAPI(ctx, WECHAT_APPID, true);
        }
        return wxAPI;
    }


    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates the
     * plugin; alipayPay posts the raw result string here so the toast is shown from that thread
     * rather than from the pool worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALIPAY_PAY_SDK_FLAG: { // PayTask 时 的回调函数
                    // Only shows a toast; the reply to JavaScript is sent separately by the worker
                    // in alipayPay.
                    AlipayPayResult alipayPayResult = new AlipayPayResult((String) msg.obj);
                    alipayPayResult.getResult();
                    String resultStatus = alipayPayResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(cordova.getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // “8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        Toast.makeText(cordova.getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Toast.makeText(cordova.getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Returning true tells Cordova the action was handled, and false makes Cordova report an
     * invalid action. Every branch except alipayPay stores callbackContext in callbackCon first,
     * because its replies go out through log and logErr; alipayPay uses the context it is handed.
     * A missing argument makes getString or getJSONObject throw JSONException, which propagates to
     * Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("alipayPay")) {
            final String orderInfo = args.getString(0);
            this.alipayPay(orderInfo,callbackContext);
            return true;
        } else if (action.equals("wechatPay")) {

            // Stored before the argument check so the logErr below can reach this caller.
            Custom.callbackCon = callbackContext;
            // With no argument the error is reported and the action still counts as handled.
            if(args.length()<1){
                logErr("Please enter order information");
                return true;
            }
            JSONObject microPayJson = args.getJSONObject(0);
            this.wechatPay(microPayJson,callbackContext);
            return true;

        } else if (action.equals("wechatLogin")) {
            Custom.callbackCon = callbackContext;
            JSONObject loginJson = args.getJSONObject(0);
            this.wxLogin(loginJson);
            return true;
        } else if (action.equals("isWXAppInstalled")) {
            Custom.callbackCon = callbackContext;
            this.isWXAppInstalled();
            return true;
        } else if (action.equals("share")) {
            Custom.callbackCon = callbackContext;
            JSONObject shareOption = args.getJSONObject(0);
            this.share(shareOption);
            return true;
        }else if(action.equals("appIntact")){
            Custom.callbackCon = callbackContext;
            // Always fingerprints this app's own package with SHA-256.
            getSignInfo(ctx,packageName,SHA256);
            return true;
        }else if(action.equals("initWXSDK")){
            Custom.callbackCon = callbackContext;
            this.initWXSDK();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Replaces any earlier wxAPI with one built from the activity and registers the app id; it
     * replies "true" without looking at registerApp's return value. wechatPay, wxLogin,
     * isWXAppInstalled and share dereference wxAPI without creating it, so this or getWxAPI has to
     * run first.
     */
    private void initWXSDK(){
        wxAPI = WXAPIFactory.createWXAPI(cordovaObj.getActivity(), WECHAT_APPID, true);
        wxAPI.registerApp(WECHAT_APPID);
        log("true");

    }
    /**
     * 支付宝支付
     *
     * @param orderInfo
     * @return
     */
    public Boolean alipayPay(final String orderInfo, final CallbackContext callbackContext) {
        // Rejects null, the empty string and the literal text "null", which is what a JSON null
        // becomes through args.getString.
        if (orderInfo != null && !orderInfo.equals("") && !orderInfo.equals("null")) {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.i(ALIPAY_PAY_TAG, " 构造 PayTask 对象");
                    // PayTask needs the activity for its own screens, and pay blocks until the
                    // user finishes, which is why this runs on the thread pool.
                    PayTask alipay = new PayTask(cordova.getActivity());
                    Log.i(ALIPAY_PAY_TAG, " 调用支付接口，获取支付结果 ");
                    String result = alipay.pay(orderInfo, true);
                    Message msg = new Message();
                    msg.what = ALIPAY_PAY_SDK_FLAG;
                    msg.obj = result;
                    // The posted copy drives the toast in mHandler; the result is parsed again
                    // below for the JavaScript callback.
                    mHandler.sendMessage(msg);

                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    AlipayPayResult alipayPayResult = new AlipayPayResult(result);
                    // Both "9000" and "8000" resolve the callback with success, so JavaScript has
                    // to read resultStatus in the JSON to tell a pending payment from a finished
                    // one; any other status goes to error.
                    String resultStatus = alipayPayResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Log.i(ALIPAY_PAY_TAG,
                            " 9000则代表支付成功，具体状态码代表含义可参考接口文档 ");
                        callbackContext.success(alipayPayResult.toJson());
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        Log.i(ALIPAY_PAY_TAG,
                            " 8000代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态） ");
                        callbackContext.success(alipayPayResult.toJson());
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Log.i(ALIPAY_PAY_TAG,
                            " 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误 ");
                        callbackContext.error(alipayPayResult.toJson());
                    }
                }
            };
            // 必须异步调用
            cordova.getThreadPool().execute(payRunnable);
            return true;
        } else {
            // error finishes this callback, unlike logErr, which keeps it open.
            callbackContext.error("Please enter order information");
            return false;
        }
    }


    /**
     * 微信支付
     *
     * @param microPayJson
     * @return
     */
    public Boolean wechatPay(JSONObject microPayJson, final CallbackContext callbackContext)
        throws JSONException {
        // Sends NO_RESULT with keepCallback first so the JavaScript callback stays open for later
        // messages through callbackCon. The seven fields are checked in order, and the first empty
        // one is reported through logErr and returns false without checking the rest. A missing
        // key makes getString throw JSONException out of the method instead, and a JSON null
        // arrives as the text "null" and passes its check.
        LOG.d(WECHAT_PAY_TAG, "prepare pay");
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        final String appid = microPayJson.getString("appid");
        if (appid==null || appid.equals("")) {
            logErr("appid is empty");

            return false;
        }

        final String noncestr = microPayJson.getString("noncestr");
        if (noncestr==null || noncestr.equals("")) {
            logErr("noncestr is empty");

            return false;
        }

        final String packageVal = microPayJson.getString("package");
        if (packageVal==null || packageVal.equals("")) {
            logErr("package is empty");

            return false;
        }

        final String partnerid = microPayJson.getString("partnerid");
        if (partnerid==null || partnerid.equals("")) {
            logErr("partnerid is empty");

            return false;
        }

        final String prepayid = microPayJson.getString("prepayid");
        if (prepayid==null || prepayid.equals("")) {
            logErr("prepayid is empty");

            return false;
        }

        final String timestamp = microPayJson.getString("timestamp");
        if (timestamp==null || timestamp.equals("")) {
            logErr("timestamp is empty");

            return false;
        }

        final String sign = microPayJson.getString("sign");
        if (sign==null || sign.equals("")) {
            logErr("sign is empty");

            return false;
        }

        // sendReq only hands the request to WeChat; this method reports a failed hand-off through
        // logErr and sends nothing back after a successful one.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PayReq req = new PayReq();
                req.appId = appid;
                req.partnerId = partnerid;
                req.prepayId = prepayid;
                req.packageValue = packageVal;
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.sign = sign;
                boolean isOk = wxAPI.sendReq(req); //向微信发起请求
                if (!isOk) {
                    logErr("unifiedorder requst failured." );
                }
            }
        });
        return true;
    }

    /**
     * 微信是否安装
     *
     *
     * @return
     */
    public  String isWXAppInstalled(){
       // Sends "true" or "false" as a string through log and also returns it, though execute
       // ignores the return value.
       String msg = String.valueOf(wxAPI.isWXAppInstalled());
       log(msg);
       return msg;
    }
    //向 js 层回传结果（保持回调）
    public static void log(Object obj) {
        // Handles six types: String, JSONArray, JSONObject, Integer, Boolean and Float.
        // keepCallback lets one JavaScript callback receive several messages; a share, for
        // example, gets "" at once and perhaps an error later. callbackCon must have been set by
        // execute.
        PluginResult pluginResult = null;
        if(obj instanceof String){
            pluginResult = new PluginResult(PluginResult.Status.OK, (String) obj);
        }else if(obj instanceof JSONArray){
            pluginResult = new PluginResult(PluginResult.Status.OK, (JSONArray) obj);
        }else if(obj instanceof JSONObject){
            pluginResult = new PluginResult(PluginResult.Status.OK, (JSONObject) obj);
        }else if(obj instanceof Integer){
            pluginResult = new PluginResult(PluginResult.Status.OK, (Integer) obj);
        }else if(obj instanceof Boolean){
            pluginResult = new PluginResult(PluginResult.Status.OK, (Boolean) obj);
        }else if(obj instanceof Float){
            pluginResult = new PluginResult(PluginResult.Status.OK, (Float) obj);
        }
        pluginResult.setKeepCallback(true);
        callbackCon.sendPluginResult(pluginResult);
    }

    /**
     * The new NullPointerException is only passed to LOG.e so the Android log shows the call
     * site's stack trace. Values of other types fall back to String.valueOf, so an exception from
     * share arrives as its toString text. keepCallback keeps the JavaScript callback open even
     * after an error.
     */
    public static void logErr(Object obj) {
        LOG.e(WECHAT_PAY_TAG,String.valueOf(obj), new NullPointerException());
        PluginResult pluginResult = null;
        if(obj instanceof String){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (String) obj);
        }else if(obj instanceof JSONArray){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (JSONArray) obj);
        }else if(obj instanceof JSONObject){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (JSONObject) obj);
        }else if(obj instanceof Integer){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (Integer) obj);
        }else if(obj instanceof Boolean){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (Boolean) obj);
        }else if(obj instanceof Float){
            pluginResult = new PluginResult(PluginResult.Status.ERROR, (Float) obj);
        }else{
            pluginResult = new PluginResult(PluginResult.Status.ERROR, String.valueOf(obj));
        }
        pluginResult.setKeepCallback(true);
        callbackCon.sendPluginResult(pluginResult);
    }

    /**
     * 微信登陆
     *
     * @param loginJson
     * @return
     */
    public boolean wxLogin(JSONObject loginJson)
        throws JSONException {
        // A missing "state" key throws JSONException; scope is fixed to snsapi_userinfo. execute
        // ignores the boolean returned, and nothing is sent to JavaScript from here.
        final String state = loginJson.getString("state");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        return wxAPI.sendReq(req); //向微信发起请求
    }

    /**
     * Holds the options of a share that stopped to ask for storage permission, so
     * permissionsResult can replay them; each such share overwrites it. The share parameter of the
     * same name hides it, hence this.shareOption below.
     */
    private JSONObject shareOption = null;
    /**
     * 分享
     *
     * @param shareOption
     * @return
     */
    public boolean share(JSONObject shareOption) throws JSONException {
        // Only type "wechatImage" does anything; any other type returns true with no reply. There
        // are three routes. A "local" tag on Android 10 or later with a WeChat that passes
        // checkVersionValid goes to the FileProvider route. A "local" tag without storage
        // permission saves the options and waits. Everything else goes straight to
        // shareWechatImage. checkPermission has side effects: it can start a permission request or
        // create the download folder. So on Android 10 with an older WeChat, a "local" tag falls
        // through to the second test and may prompt the user. execute ignores the returned
        // boolean.
        final String type = shareOption.getString("type"); // 媒体type
        if (type==null || type.equals("")) {
            logErr("type is empty");
            return false;
        }
        String tag=null;
        if(shareOption.has("tag")){
            tag = shareOption.getString("tag");
        }
        //分享图片 媒体 逻辑
        if(type.equals("wechatImage")){
            if (tag!=null&& tag.equals("local")&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q&&checkVersionValid(ctx)) {
                //10.0 风格 local 图片通过 fileProvider分享
                shareWechatImageNext(shareOption);
                return false;
            } else if(tag!=null&&tag.equals("local")&&!checkPermission(0)){
                //requestPermission
                System.out.println(" --- > auth permission");
                this.shareOption=shareOption;
                return false;
            } else {
                return shareWechatImage(shareOption);
            }
        }
        return true;
    }

    /**
     * True when the API level WeChat reports is at least the fixed threshold; it needs wxAPI to
     * exist.
     */
    public boolean checkVersionValid(Context contex){
       return wxAPI.getWXAppSupportAPI() >=0x27000D00;
    }

    /**
     * Returns null when the file is missing. The authority is the package name plus
     * ".fileprovider", for example "com.example.app.fileprovider", and FileProvider throws if no
     * provider with that authority covers the file's directory. The read grant lets the WeChat
     * client open the content URI, which is returned as a string.
     */
    public String getFileUri(Context context, File file){
        if (null == file || !file.exists()) {
            return null;
        }
        String authority=context.getPackageName()+".fileprovider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        //给目标应用一个临时授权
        context.grantUriPermission("com.tencent.mm", uri, Intent.
            FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }
    /**
     * Downloads imageUrl on the thread pool and then shares it by content URI, expecting the file
     * under the app's external files directory in "shareData". It replies "" through log at once,
     * before the download finishes, and a later download failure arrives as an error on the same
     * kept-open callback. A missing imageUrl makes the substring call throw, and the catch reports
     * that through logErr.
     */
    public boolean shareWechatImageNext(final JSONObject shareOption) throws JSONException {
        final String scene = shareOption.getString("scene"); // 分享目标
        if (scene==null || scene.equals("")) {
            logErr("scene is empty");
            return false;
        }
        String tag=null;
        if(shareOption.has("tag")){
            tag = shareOption.getString("tag");
        }

        String imageUrl=null;
        if(shareOption.has("imageUrl")){
            imageUrl = shareOption.getString("imageUrl");
        }
        String imageBase64=null;
        if(shareOption.has("imageBase64")){
            imageBase64 = shareOption.getString("imageBase64");
        }
        String title=null;
        if(shareOption.has("title")){
            title = shareOption.getString("title");
        }
        String description=null;
        if(shareOption.has("description")){
            description = shareOption.getString("description");
        }
        String thumbUrl=null;
        if(shareOption.has("thumbUrl")){
            thumbUrl = shareOption.getString("thumbUrl");
        }
        try {
            //app web View 内部储存 图片分享
            final WXImageObject image = new WXImageObject();
            final WXMediaMessage msg = new WXMediaMessage();

            if (title != null) {
                msg.title = title;
            }
            if (description != null) {
                msg.description = description;
            }

            //网络资源 文件名 为后端给出
            final String downloadUrl=imageUrl+"?r="+new Date().getTime();
            System.out.println(downloadUrl);
            final String fileName=imageUrl.substring(imageUrl.lastIndexOf("/")+1);

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Downloader.downloadFile(ctx, downloadUrl, fileName, new CallbackResult() {
                        @Override
                        public void result(String resultCode) {
                            // A scene of "session" targets a chat; any other value, including a
                            // misspelling, targets the timeline.
                            if(resultCode.equals("ok")){
                                //下载成功分享
                                File shareDataPath=new File(ctx.getExternalFilesDir(null),"shareData");
                                File saveFile=new File(shareDataPath,fileName);
                                String uri = getFileUri(ctx,saveFile);
                                image.imagePath=uri;
                                msg.mediaObject = image;

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = buildTransaction("send_url_image");
                                req.message = msg;
                                if (scene.equals("session")) {
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                } else {
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                }
                                wxAPI.sendReq(req);
                            }else{
                                logErr("download fail!");
                            }
                        }
                    });
                }
            });

            // This empty OK means the share was started, not that it finished.
            log("");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logErr(e);
            return false;
        }
    }


    //公共下载地址
    private String publicDownloadPath="";
    /**
     * Picks the image source in order. Non-empty imageBase64 is decoded into bytes. Otherwise,
     * with no tag, imageUrl is fetched and PNG-encoded on the calling thread. With any tag, the
     * file is downloaded on the pool into publicDownloadPath and shared by file path. If both
     * imageBase64 and a tag are given, the bytes are set and the tag branch still downloads and
     * adds imagePath. The thumbnail and the no-tag image fetch block the calling thread.
     */
    public boolean shareWechatImage(final JSONObject shareOption) throws JSONException {
        final String scene = shareOption.getString("scene"); // 分享目标
        if (scene==null || scene.equals("")) {
            logErr("scene is empty");
            return false;
        }
        String tag=null;
        if(shareOption.has("tag")){
            tag = shareOption.getString("tag");
        }

        String imageUrl=null;
        if(shareOption.has("imageUrl")){
            imageUrl = shareOption.getString("imageUrl");
        }
        String imageBase64=null;
        if(shareOption.has("imageBase64")){
            imageBase64 = shareOption.getString("imageBase64");
        }
        String title=null;
        if(shareOption.has("title")){
            title = shareOption.getString("title");
        }
        String description=null;
        if(shareOption.has("description")){
            description = shareOption.getString("description");
        }
        String thumbUrl=null;
        if(shareOption.has("thumbUrl")){
            thumbUrl = shareOption.getString("thumbUrl");
        }
        try {
            WXImageObject imageObject = new WXImageObject();
            final WXMediaMessage msg = new WXMediaMessage();

            if (imageBase64 != null && !imageBase64.equals("")) {
                // Malformed Base64 throws IllegalArgumentException, which the catch reports
                // through logErr.
                imageObject.imageData = Base64.decode(imageBase64, Base64.NO_WRAP);
            } else if (tag == null || tag.equals("")) {
                //没有 tag 时，imageUrl 为网络地址，从url加载bitmap资源
                URL url = new URL(imageUrl);

                try (InputStream is = url.openStream()) {
                    // A stream that isn't a decodable image makes decodeStream return null, and
                    // the exception that follows is reported through logErr.
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    imageObject.imageData=bmpToByteArray(bmp, true);
                    bmp.recycle();
                }

            }
            // thumbUrl is optional; the thumbnail is encoded as PNG at its full decoded size.
            if(thumbUrl!=null){
                URL url = new URL(thumbUrl);
                try (InputStream is = url.openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    msg.thumbData = bmpToByteArray(bitmap, true);
                    bitmap.recycle();
                }
            }

            if (title != null) {
                msg.title = title;
            }
            if (description != null) {
                msg.description = description;
            }
            if (tag != null && !tag.equals("")) {
                //网络资源 文件名 为后端给出
                final String downloadUrl=imageUrl+"?r="+new Date().getTime();
                final String fileName=imageUrl.substring(imageUrl.lastIndexOf("/")+1);
                // The target is the public "jingji" Downloads folder that checkDownloadPath
                // creates; imagePath here is a plain file path, unlike the content URI used by
                // shareWechatImageNext.
                final String saveFilePath=publicDownloadPath+ File.
                    separator+imageUrl.substring(imageUrl.lastIndexOf("/")+1);

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Downloader.downloadFile(downloadUrl, saveFilePath, new CallbackResult() {
                            @Override
                            public void result(String resultCode) {
                                if(resultCode.equals("ok")){
                                    //下载成功分享
                                    imageObject.imagePath=saveFilePath;
                                    msg.mediaObject = imageObject;
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.transaction = buildTransaction("send_url_image");
                                    req.message = msg;
                                    if (scene.equals("session")) {
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                    } else {
                                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                    }
                                    wxAPI.sendReq(req);
                                }else{
                                    logErr("download fail!");
                                }
                            }
                        });
                    }
                });

                // Returns before the download completes; only a failed download produces a later
                // message.
                log("");
                return true;
            }
            // Reached only without a tag: the request carries the in-memory imageData and is sent
            // synchronously.
            msg.mediaObject = imageObject;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("send_url_image");
            req.message = msg;
            if (scene.equals("session")) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            wxAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            logErr(e);
            return false;
        }
        return true;
    }
    /**
     * "send_url_image" at millisecond 1234 gives "send_url_image1234"; a null type gives just the
     * digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * PNG is lossless, so the quality value 100 has no effect on the output. With needRecycle the
     * source bitmap is recycled after compressing, and the caller must not draw it afterwards.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        //TODO 分享图片质量处理
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
    //检测公共下载默认目录
    public boolean checkDownloadPath(){
        // True when the folder exists or mkdirs created it together with any missing parents;
        // false when it can't be created.
        System.out.println("publicDownloadPath --- >"+publicDownloadPath);
        File publicDownload=new File(publicDownloadPath);
        if(publicDownload.exists()){
           return true;
        }else{
            return publicDownload.mkdirs();
        }
    }
    /**
     * Handles only request code 0, the code share passes to checkPermission. On a grant it makes
     * sure the folder exists and replays the saved options through shareWechatImage, not the
     * FileProvider route; if the folder can't be made it returns with no reply. A denial, or an
     * empty grantResults array, sends "notPermission" as an OK message through log.
     */
    public void permissionsResult(int requestCode, String[] permissions,
                                  int[] grantResults)
        throws JSONException {
        System.out.println(grantResults.length+" --- > auth ing"+requestCode);

        if (requestCode==0) {
            if (grantResults.length > 0) {
                System.out.println("0 --- > auth 1"+grantResults[0]);
            }
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(!checkDownloadPath()){
                    return;
                }
                shareWechatImage(this.shareOption);
            } else {
                log("notPermission");
            }
        }
    }

    /**
     * Records this instance in the static MainActivity.plugin before asking for write access to
     * external storage. The cast throws ClassCastException if the host activity isn't
     * MainActivity. Below Android 6 nothing is requested, so no result ever comes back.
     */
    @Override
    public void requestPermissions(int requestCode) {
        MainActivity ma=(MainActivity)cordova.getActivity();
        MainActivity.plugin=this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(ma, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},requestCode);
        }
    }

    /**
     * Below Android 6 it returns true, since permissions are granted at install time. From Android
     * 6 on, a held permission also requires the download folder to exist or be creatable. A
     * missing permission starts the request and returns false, so false means either that a
     * request is pending or that the folder couldn't be made.
     */
    public boolean checkPermission(int requestCode){
        AppCompatActivity ma = (AppCompatActivity)cordova.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ma.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")==PackageManager.PERMISSION_GRANTED){
                if(!checkDownloadPath()){
                    System.out.println("create download fail --- >"+publicDownloadPath);
                    return false;
                };
                return true;
            }else{
                System.out.println(" --- > auth request");
                requestPermissions(requestCode);
                return false;
            }
        }
        return true;
    }
}
