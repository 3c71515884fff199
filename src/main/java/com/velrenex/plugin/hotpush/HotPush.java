/*
 * Keeps a writable copy of the app's web assets under the app's private files directory and
 * updates it from a remote server. On the first launch the bundled www assets are copied into
 * hotpush/<versionName>, and the start page is recorded in appInfo.json; later launches read the
 * start page back from that file. A check downloads the remote chcp.json and compares its release
 * with the local one. If they differ, it downloads the remote manifest, diffs it against the local
 * one, and clones the current version directory. It then downloads the differing files in
 * parallel, verifies their MD5 and sets newLoadUrl. Progress is shared through the
 * waitUpdateRelease string, and installUpdate switches the WebView to the new directory.
 */
package com.velrenex.plugin.hotpush;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热更新插件：检测远端版本，下载差异文件并切换启动页。
 */
public class HotPush extends CordovaPlugin {

    /**
     * Static flag that copyAssetsFile sets to false on its first failure; initInfo writes
     * appInfo.json only while it is still true.
     */
    private static boolean copyFlag = true;
    /**
     * Comes from PackageInfo.versionName and is used both as the prefix of version directory names
     * and as the filter in cleanOldVersions.
     */
    private String appVersionName = "";
    /**
     * Release of the version in use, read from the local chcp.json by checkVersion; empty until
     * such a config has been read.
     */
    private String appVersionDate = "";
    private String appPackageName = "";
    /**
     * Remote base URL that configFileName, fileListName and every manifest file name are appended
     * to directly, so it needs its own trailing separator.
     */
    private String contentUrl = "";
    private String currentPath = "";
    private String privateDirPath = "";
    private CallbackContext pushListener;
    private static Timer checkUpdateTimer;
    final String scheme = "file://";
    final String folderWWW = "www";
    final String baseUrl = "hotpush";
    private final String pluginName = "HotPush";
    /**
     * Reset to 0 before each download batch and compared with the batch size in downloadFinished.
     */
    Integer totalNum = 0;
    /**
     * Update state: "" when idle, "wait-<release>" while downloading, "<release>" when ready to
     * install, or a message containing "download" or "md5" after a failure.
     */
    private String waitUpdateRelease = "";
    private String newLoadUrl = "";
    /**
     * True while a check or the first-run asset copy is running, so a second checkAppUpdate gets
     * "checkWait" instead of starting in parallel.
     */
    private boolean checkSwitch = false;
    private String configFileName = "chcp.json";
    private String fileListName = "chcp.manifest";
    /**
     * Toggled by the pauseUpdate and restoreUpdate actions; while true, installUpdate records the
     * new start page but does not reload.
     */
    private boolean pauseUpdate = false;
    //是否已清理旧版本目录（只清一次）
    private boolean versionCleaned = false;
    //发版深度检测是否添加这个属性，添加非空为 true 不添加为 false
    private boolean isDeteleCache = false;

    /**
     * 清理 hotpush 目录下的旧版本目录（只保留当前 currentPath 对应的版本目录）
     * @param currentDirPath 当前使用的版本目录绝对路径
     */
    private void cleanOldVersions(String currentDirPath) {
        // Skips cleanup when the last fetched remote config carried a deteleCache entry.
        if(isDeteleCache){
            return;
        }
        File hotpushDir = new File(privateDirPath + File.separator + baseUrl);
        if(!hotpushDir.exists() || !hotpushDir.isDirectory()) return;
        File[] subDirs = hotpushDir.listFiles();
        if(subDirs == null) return;
        for(File subDir : subDirs){
            if(!subDir.isDirectory()) continue;
            // Matched as an exact string, so the argument must be an absolute path without a
            // scheme or trailing separator.
            String subDirPath = subDir.getAbsolutePath();
            //保留当前正在使用的版本目录
            if(subDirPath.equals(currentDirPath)) continue;
            //只清理名称包含 appVersionName 的目录，避免误删其他文件
            if(appVersionName != null && subDir.getName().contains(appVersionName)){
                // Example: appVersionName "1.2.0", current ".../hotpush/1.2.0-B"; "1.2.0-A" is
                // deleted, "1.1.0-A" is kept, and "11.2.0-A" also matches because contains is a
                // substring test.
                deleteRecursively(subDir);
                System.out.println("clean old version dir --> " + subDirPath);
            }
        }
    }

    /**
     * 判断 filePath 是否位于 baseDir 目录之内
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        // Canonical paths resolve ".." segments and symlinks before the comparison; an IOException
        // counts as outside.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Requiring base plus separator rejects the base itself and siblings that share its
            // prefix. Example: base "/d/www" accepts "/d/www/a.js" but rejects "/d/www2/a.js" and
            // "/d/www/../x".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 递归删除文件或目录
     */
    private void deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory; delete results are
        // ignored, so a partial failure is silent.
        if(file.isDirectory()){
            File[] children = file.listFiles();
            if(children != null){
                for(File child : children){
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Overwrites appInfo.json with the given URL, which initInfo reads as startPageUrl on the next
     * launch; failures are only logged.
     */
    public void setStartPageFile(String url) {
        String filePath = privateDirPath + File.separator + "appInfo.json";
        String jsonStr = "{\"startPageUrl\": \""+ url +"\"}";
        try (FileWriter fileWriter = new FileWriter(filePath)) {
            fileWriter.write(jsonStr);
            System.out.println("create appInfo.json success!");
        } catch (Exception e) {
            System.out.println("create appInfo.json fail!");
        }
    }

    /**
     * Walks the asset tree depth-first with an explicit stack, treating any entry whose list is
     * empty as a file. Example: "www/index.html" is written to newPath/www/index.html. The first
     * failure clears copyFlag and ends the walk.
     */
    public void copyAssetsFile(Activity activity, String path, String newPath) {
        Stack<String> walkStack = new Stack<String>();
        walkStack.push(path);
        while (!walkStack.isEmpty() ) {
            String rootDir = walkStack.pop();
            try {
                String[] pathFiles = activity.getAssets().list(rootDir);
                if (pathFiles.length > 0) {
                    for (String pt: pathFiles) {
                        walkStack.push(rootDir + File.separator + pt);
                    }
                } else {
                    if (!FileUtils.copyFile(activity.getAssets().open(rootDir), newPath + File.separator + rootDir)){
                        copyFlag = false;
                        break;
                    }
                }
            } catch (IOException e) {
                System.out.println("copy copyAssetsFile fail!");
                copyFlag = false;
                break;
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * 差异文件下载完成，执行MD5校验后再决定是否切换版本
     */
    private void downloadFinished(int totalFileNum, String versionDir, Boolean downloadOk, JSONArray differFiles) {
        System.out.println("download File Num ---> " + totalNum + " totalFileNum: " + totalFileNum);
        // Marks the batch as failed only when the count differs and a failure was flagged; if
        // either check passes, the files go on to MD5 verification.
        if(totalFileNum != totalNum && !downloadOk) {
            System.out.println("部分差异文件下载失败，重置更新状态，下次检测更新将重新尝试完整流程");
            // checkConfigFile reports this state once on the next check and clears it, so that
            // check starts over.
            waitUpdateRelease = "download differ file err!";
        } else {
            // 下载完成后做 MD5 校验，通过后才切换版本
            if(verifyDifferFilesMd5(versionDir, differFiles)) {
                updateInstall(versionDir);
            } else {
                System.out.println("部分差异文件 MD5 校验失败（疑似旧缓存/下载损坏），重置更新状态，下次检测更新将重新尝试完整流程");
                waitUpdateRelease = "md5 file verify err!";
            }
        }
    }

    /**
     * 校验差异文件的 MD5，确保下载内容与新版文件列表一致
     */
    private boolean verifyDifferFilesMd5(String versionDir, JSONArray differFiles) {
        // A null list counts as verified.
        if(differFiles == null) {
            return true;
        }
        String saveDir = versionDir + File.separator + folderWWW + File.separator;
        try {
            for(int i = 0; i < differFiles.length(); i++) {
                JSONObject fileInfo = differFiles.getJSONObject(i);
                String fname = fileInfo.isNull("file") ? "" : fileInfo.getString("file");
                String expectHash = fileInfo.isNull("hash") ? "" : fileInfo.getString("hash");
                // Entries without a file name or hash are not checked.
                if(fname.equals("") || expectHash.equals("")) {
                    continue;
                }
                String localHash = FileUtils.getFileMD5(saveDir + fname);
                System.out.println("md5 verify --> file: " + fname + " expect: " + expectHash + " local: " + localHash);
                // Case-insensitive, so upper- and lower-case hex digests compare equal; the first
                // mismatch fails the whole batch.
                if(!expectHash.equalsIgnoreCase(localHash)) {
                    System.out.println("md5 不一致!!! --> " + fname + "（疑似旧缓存或下载损坏）");
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            System.out.println("md5 校验过程异常!!!!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expects the "wait-<release>" state: stripping the prefix turns "wait-B" into "B", which
     * checkConfigFile reports as "waitUpdate" and installUpdate accepts as installable.
     */
    private void updateInstall(String versionDir) {
        newLoadUrl = scheme + versionDir;
        int waitNumber = "wait-".length();
        waitUpdateRelease = waitUpdateRelease.substring(waitNumber);
        System.out.println("waitUpdateRelease ---> " + waitUpdateRelease);
    }

    private void downloadDifferFile(String versionDir, JSONArray differFiles){
        // Up to 200 downloads may run at once, one task per manifest entry.
        int numThreads = 200; // 设置线程池的大小
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        try {
            int ListLength = differFiles.length();
            // 将url和文件保存的路径作为参数传入Downloader.downloadFile()方法
            String downloadPrefix = contentUrl;
            String saveDir = versionDir + File.separator + folderWWW + File.separator;

            // One count per entry. Rejected paths count down here, and accepted ones hand the
            // latch to their download callback, so await returns only when every entry is
            // accounted for.
            CountDownLatch latch = new CountDownLatch(ListLength);
            final AtomicBoolean allDownloadsSuccess = new AtomicBoolean(true);

            for (int i = 0; i < ListLength; i++) {
                JSONObject currentFileJson = differFiles.getJSONObject(i);
                final String fname = currentFileJson.getString("file");
                // Refuses names that resolve outside the version's www folder, such as "../x", and
                // marks the batch as failed.
                if(!isInsideDir(saveDir, saveDir + fname)) {
                    System.out.println("invalid differ file path --> " + fname);
                    allDownloadsSuccess.set(false);
                    latch.countDown();
                    continue;
                }
                executor.execute(() -> {
                    AtomicBoolean downloadSuccess = new AtomicBoolean(false);
                    AtomicInteger retryCount = new AtomicInteger(0);
                    // 重试逻辑
                    while (!downloadSuccess.get() && retryCount.get() < 3) {
                        // The timestamp query makes each request URL unique.
                        String url = downloadPrefix + fname + "?r=" + new Date().getTime();
                        String filePath = saveDir + fname;
                        // 下载单个差异文件
                        Downloader.downloadFile(url, filePath, new HotPushDownloadCallback(HotPush.this, latch, downloadSuccess, retryCount, allDownloadsSuccess, url, filePath));
                    }
                });
            }
            // 等待所有计数器减少到0
            latch.await();
            // The calling thread blocks on the latch until the batch ends and then decides whether
            // to switch versions.
            downloadFinished(ListLength, versionDir, allDownloadsSuccess.get(), differFiles);
        } catch (JSONException | InterruptedException e) {
            // A JSONException, for example an entry without "file", aborts the batch; shutdown in
            // finally lets submitted tasks finish but accepts no new ones.
            waitUpdateRelease = "download differ file err!";
            System.out.println("下载失败了!!!!");
            e.printStackTrace();
        } finally {
            executor.shutdown(); // 关闭线程池
        }
    }

    /**
     * Joins the lines without separators and parses them as one JSON array; a read or parse error
     * yields an empty array rather than an exception.
     */
    private static JSONArray readAndConvertFileToJSONArray(String filePath) {
        StringBuilder fileContent = new StringBuilder();
        // 读取文件
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                fileContent.append(line);
            }
        } catch (IOException e) {
            System.err.println("Error reading file: " + filePath + " - " + e.getMessage());
            return new JSONArray();
        }
        try {
            System.out.println("File content: " + fileContent.toString());
            // 将读取的内容解析为 JSONArray
            return new JSONArray(fileContent.toString());
        } catch (Exception e) {
            System.err.println("Error parsing JSON data: " + e.getMessage());
        }
        return new JSONArray();
    }

    /**
     * 检查配置文件是否需要更新
     *
     * @param newConfigFilePath 已下载的新版配置文件路径
     */
    private void checkConfigFile(String newConfigFilePath, CallbackResult callBack) {
        // Reads the downloaded remote config and turns its release into the next state or action
        // for the caller.
        JSONObject configAll = FileUtils.readFileToJSONObject(newConfigFilePath);
        try {
            String android_identifier = configAll.isNull("android_identifier") ? "" : configAll.getString("android_identifier");
            // Rejects configs that belong to another package or have no release.
            if(!android_identifier.equals(appPackageName) || configAll.isNull("release")){
                Log.w("HotPush", "check android_identifier or release fail!");
                callBack.result("check android_identifier or release fail!");
                return;
            }
            String versionDate = configAll.getString("release");
            //发版深度检测是否添加这个属性，添加非空为 true 不添加为 false
            isDeteleCache = !configAll.isNull("deteleCache");
            System.out.println("isDeteleCache---> " + isDeteleCache);
            System.out.println("compare release---> " + appVersionDate + " ---- " + versionDate);
            // 判断当前打包版本是否为最新版
            if(appVersionDate.equals(versionDate)) {
                //清理一次旧版本缓存目录（以及可能遗留的半截目录）
                if(!versionCleaned){
                    // Set before cleaning, so cleanup runs at most once per plugin instance.
                    versionCleaned = true;
                    cleanOldVersions(currentPath.replace(scheme, ""));
                }
                callBack.result("lastVersion");
            } else if(waitUpdateRelease.equals(versionDate)) {
                callBack.result("waitUpdate");
            } else if(waitUpdateRelease.indexOf("wait") > -1) {
                callBack.result("downloadUpdate");
            } else if(waitUpdateRelease.indexOf("download") > -1) {
                // Failure messages are returned once and the state is cleared, so the following
                // check starts a fresh download.
                callBack.result("文件下载异常，请稍后再试！");
                waitUpdateRelease = "";
            } else if(waitUpdateRelease.indexOf("md5") > -1) {
                callBack.result("新版本部分文件校验失败，请稍后再试！");
                waitUpdateRelease = "";
            } else {
                // Set before the asynchronous manifest download, so checks made during it see the
                // wait state.
                waitUpdateRelease = "wait-" + versionDate;
                String differFilePath = privateDirPath + File.separator + baseUrl + File.separator + fileListName;
                System.out.println("开始下载对比文件 ---> " );
                // 下载新版文件列表，用于和本地文件列表做对比
                Downloader.downloadFile(contentUrl + fileListName + "?r=" + new Date().getTime(), differFilePath, new CallbackResult(){
                    @Override
                    public void result(String downloadResult) {
                        // Runs on the downloader's thread; everything below, including the
                        // blocking batch download, stays on that thread.
                        System.out.println("downloadResult ---> " +downloadResult + " -- " + currentPath);
                        if("ok".equals(downloadResult)){
                            System.out.println("下载对比文件完成 ---> " );
                            //当前版本不是网络端最新版，开始下载更新
                            callBack.result("newVersion");
                            // 读取当前本地安装包的版本文件列表
                            String currentDifferFilePath = currentPath.replace(scheme, "") + File.separator + folderWWW + File.separator + fileListName;
                            System.out.println("currentDifferFilePath ---> " + currentDifferFilePath);
                            System.out.println("differFilePath ---> " + differFilePath);

                            JSONArray currentFileList = readAndConvertFileToJSONArray(currentDifferFilePath.replace(scheme, ""));
                            System.out.println("currentFileList number ---> " + currentFileList.length());

                            JSONArray newFileList = readAndConvertFileToJSONArray(differFilePath);
                            System.out.println("newFileList number ---> " + newFileList.length());
                            System.out.println("开始获取差异文件 ---> " );
                            JSONArray differs = FileUtils.fileDifferCompare(currentFileList, newFileList);
                            System.out.println("获取差异文件完成 ---> " );
                            System.out.println("differ number ---> " + differs.length() + "currentFileList number ---> " + currentFileList.length() + "newFileList number ---> " + newFileList.length());
                            totalNum = 0;
                            // New versions live in hotpush/<versionName>-<release>, the same
                            // naming that cleanOldVersions filters on.
                            String newVersionPath = privateDirPath.replace(scheme, "") + File.separator + baseUrl + File.separator + appVersionName + "-" + versionDate;
                            if(!isInsideDir(privateDirPath.replace(scheme, "") + File.separator + baseUrl, newVersionPath)) {
                                Log.e("HotPush", "invalid version path --> " + newVersionPath);
                                waitUpdateRelease = "download differ file err!";
                                return;
                            }
                            File versionDir = new File(newVersionPath);
                            // 版本目录已存在则先删除
                            if(versionDir.exists()){
                                FileUtils.deleteFileAndDir(newVersionPath);
                            }
                            //创建一个为newVersionPath指定的名称（路径）的目录
                            if(!versionDir.mkdirs()) {
                                Log.e("HotPush", "mkdir --> " + newVersionPath + " fail!");
                                waitUpdateRelease = "download differ file err!";
                                return;
                            }
                            //将当前版本文件复制到即将升级的版本文件夹内
                            boolean result = FileUtils.copyDir(currentPath.replace(scheme, ""),  newVersionPath);
                            if(!result) {
                                Log.e("HotPush", "copy new version file fail! --> " + newVersionPath);
                                waitUpdateRelease = "download differ file err!";
                                return;
                            }
                            // 将新版配置文件和文件列表加进下载列表
                            try {
                                // The new config and manifest are added with the hashes of the
                                // copies already downloaded, so verification checks that the
                                // re-downloaded files match them.
                                differs.put(new JSONObject().put("file", configFileName).put("hash", FileUtils.getFileMD5(newConfigFilePath)));
                                differs.put(new JSONObject().put("file", fileListName).put("hash", FileUtils.getFileMD5(differFilePath)));
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                            // Blocks until the batch ends; downloadFinished then sets either
                            // newLoadUrl or a failure state.
                            downloadDifferFile(newVersionPath, differs);
                        }else{
                            // Clearing the state lets the next check restart from the manifest
                            // download.
                            waitUpdateRelease = "";
                            callBack.result("download file list err!");
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs a version check whose result is only logged; it is used during start-up.
     */
    public void getConfigFileParam(String path) {
        /**
         * 检测版本配置文件
         */
        checkVersion(path, new CallbackResult(){
            @Override
            public void result(String fun) {
                System.out.println("check version result ---> " + fun);
            }
        });
    }

    /**
     * Validates the local config at path, loads its release and content_url into fields, then
     * downloads the remote config asynchronously for comparison.
     */
    private void checkVersion(String path, CallbackResult callBack){
        JSONObject configAll = FileUtils.readFileToJSONObject(path);
        try {
            String android_identifier = configAll.isNull("android_identifier") ? "" : configAll.getString("android_identifier");
            if(!android_identifier.equals(appPackageName)){
                callBack.result("android_identifier_err!");
                return;
            }
            System.out.println(" checkUpdate --> 检查更新。。。");
            // Keys that are absent keep the previous field values, and the check below fails if
            // either is still empty.
            if(!configAll.isNull("release")) {
                appVersionDate = configAll.getString("release");
            }
            if(!configAll.isNull("content_url")) {
                contentUrl = configAll.getString("content_url");
            }
            if(appVersionDate.equals("") || contentUrl.equals("")){
                callBack.result("versionRelease or contentUrl err!");
                return;
            }
            // Every check overwrites the same hotpush/chcp.json.
            String newConfigFilePath = privateDirPath + File.separator + baseUrl + File.separator + configFileName;
            // The download runs on Cordova's thread pool, so callBack fires later on another
            // thread and this method returns first.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // 下载新版配置文件，用于和本地配置文件做对比
                    Downloader.downloadFile(contentUrl + configFileName + "?r=" + new Date().getTime(), newConfigFilePath, new CallbackResult(){
                        @Override
                        public void result(String downloadResult) {
                            System.out.println("downloadResult ---> " + downloadResult);
                            if("ok".equals(downloadResult)){
                                checkConfigFile(newConfigFilePath, callBack);
                            }else{
                                callBack.result("download config file err!");
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            callBack.result("json_err!");
            e.printStackTrace();
        }
    }

    /**
     * Fills the path and package fields before initInfo uses them.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova, webView);

        Context context = webView.getContext();
        // Internal files directory; every hotpush path and appInfo.json are built from it.
        privateDirPath = context.getFilesDir().getPath();
        try {
            //获取包管理器
            PackageManager pm = context.getPackageManager();
            //获取包信息
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            //获取版本号
            appVersionName = packageInfo.versionName;
            appPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version and package names stay "", so every identifier check fails.
            e.printStackTrace();
            Log.w("Plugin-HotPush", "get packageInfo fail!");
        }
        initInfo();
    }

    private void initInfo(){
        // An existing appInfo.json means the assets were installed before; without it this is a
        // first launch and the bundled assets must be copied.
        File appInfoFile = new File(privateDirPath + File.separator + "appInfo.json");
        System.out.println("--- ssd" + privateDirPath + File.separator + "appInfo.json");
        if(appInfoFile.exists()) {
            JSONObject appInfoJson = FileUtils.readFileToJSONObject(privateDirPath + File.separator + "appInfo.json");
            try {
                currentPath = appInfoJson.getString("startPageUrl");
                Log.w("Plugin-HotPush", "当前项目路径 " + currentPath);

                String pathMoreInfo = currentPath.replace(scheme, "") + File.separator + folderWWW + File.separator + configFileName;
                getConfigFileParam(pathMoreInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            // Blocks checkAppUpdate until the copy below completes.
            checkSwitch = true;
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    currentPath = privateDirPath + File.separator + baseUrl + File.separator + appVersionName;
                    // On a first launch appVersionDate is empty until checkVersion has read a
                    // local config, so the directory is then just the version name.
                    if(!appVersionDate.equals("")) {
                        currentPath = currentPath + "-" + appVersionDate;
                    }
                    copyAssetsFile(cordova.getActivity(), "www", currentPath);
                    // Without appInfo.json the next launch repeats the copy.
                    if(copyFlag){
                        setStartPageFile(scheme + currentPath);
                    }
                    checkSwitch = false;
                    // Below Android O (API 26) the WebView is pointed at the copied directory
                    // immediately.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        ConfigXmlParser parser = new ConfigXmlParser();
                        parser.parse(cordova.getContext());
                        String launchUrl = parser.getLaunchUrl().replace("file:///android_asset", "");
                        String url = scheme + currentPath + launchUrl;
                        webView.loadUrlIntoView(url, false);
                    }
                    String pathMoreInfo = currentPath + File.separator + folderWWW + File.separator + configFileName;
                    getConfigFileParam(pathMoreInfo);
                }
            });
        }
    }

    /**
     * Calls initInfo first, which re-reads the appInfo.json just written by installUpdate, so
     * currentPath moves to the new version and a check runs. The reload follows after 3000 ms.
     */
    private void updateApp(){
        initInfo();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkSwitch = false;
                ConfigXmlParser parser = new ConfigXmlParser();
                parser.parse(cordova.getContext());
                // Reloads preferences from config.xml with the launching intent's extras before
                // navigating.
                preferences = parser.getPreferences();
                preferences.setPreferencesBundle(cordova.getActivity().getIntent().getExtras());
                String launchUrl = parser.getLaunchUrl().replace("file:///android_asset", "");
                String url = newLoadUrl + launchUrl;
                webView.loadUrlIntoView(url, false);
                // Resets the update state so the next check compares against the newly installed
                // release.
                waitUpdateRelease = "";
                newLoadUrl = "";
                // The timer runs only this one task; cancelling it ends its thread.
                timer.cancel();
            }
        }, 3000);
    }

    /**
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String arg1 = null;
        System.out.println("action --> " + action);
        if(action.equals("getVersionInfo")) {
            // Reports "<versionName>-<release>", or only the version name before any release is
            // known.
            arg1 = appVersionName;
            if(appVersionDate != null && !appVersionDate.equals("")) {
                arg1 = appVersionName + "-" + appVersionDate;
            }
            echo(action, arg1, callbackContext);
            return true;
        }

        if(action.equals("checkAppUpdate")) {
            // Allows only one check at a time; the flag is cleared when the check's callback
            // delivers a result.
            if(checkSwitch) {
                echo(action, "checkWait", callbackContext);
                return true;
            }
            checkSwitch = true;
            String pathMoreInfo = currentPath.replace(scheme, "") + File.separator + folderWWW + File.separator + configFileName;
            checkVersion(pathMoreInfo, new CallbackResult(){
                @Override
                public void result(String fun) {
                    System.out.println("check version result ---> " + fun);
                    echo(action, fun, callbackContext);
                    checkSwitch = false;
                }
            });
            return true;
        }

        if(action.equals("registerPushListener")) {
            // Keeps the callback without replying.
            pushListener = callbackContext;
            return true;
        }else if(action.equals("pauseUpdate")) {
            pauseUpdate = true;
            echo(action, "ok", callbackContext);
            return true;
        }else if(action.equals("restoreUpdate")) {
            pauseUpdate = false;
            echo(action, "ok", callbackContext);
            return true;
        }

        if(action.equals("installUpdate")) {
            System.out.println("setStartPageFile ---> " + newLoadUrl);
            // The start page is written even when paused or not ready, so the next launch opens
            // the downloaded version whenever newLoadUrl is set.
            if(!newLoadUrl.equals("")) {
                setStartPageFile(newLoadUrl);
            }
            System.out.println("pauseUpdate ---> " + pauseUpdate + "waitUpdateRelease ---> " + waitUpdateRelease);
            // Reloads only when not paused and the state is a bare release, meaning it is not
            // idle, downloading or failed.
            if(!pauseUpdate && !waitUpdateRelease.equals("") && waitUpdateRelease.indexOf("wait") == -1 && waitUpdateRelease.indexOf("download") == -1 && waitUpdateRelease.indexOf("md5") == -1) {
                System.out.println("nowUpdate ---> ");
                echo(action, "nowUpdate", callbackContext);
                updateApp();
            }else{
                System.out.println("pauseUpdate ---> ");
                echo(action, "pauseUpdate", callbackContext);
            }

            return true;
        }

        // Unknown actions get an error reply, and false tells Cordova the action is invalid.
        echo(action, "not function!", callbackContext);
        return false;
    }

    private void echo(String action, String arg1, CallbackContext callbackContext) {
        // Null or empty results become error callbacks; for example, getVersionInfo with an empty
        // version name reports an error.
        if (arg1 != null && arg1.length() > 0) {
            callbackContext.success(arg1);
        } else {
            callbackContext.error("HotPush -> " + action + " exec error");
        }
    }

}
