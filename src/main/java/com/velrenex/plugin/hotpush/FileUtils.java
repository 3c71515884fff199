/*
 * File helpers for comparing JSON file manifests, reading JSON from disk, copying streams and
 * directory trees, deleting a tree and hashing files with MD5. A manifest is a JSON array of
 * objects with "file" and "hash" keys, and fileDifferCompare picks out the new entries whose hash
 * changed. Stream writes go through createFileCode or saveToShareDataDir, and neither of them
 * closes the input stream it is given. Most errors are logged and turned into empty results, false
 * or null instead of being thrown.
 */
package com.velrenex.plugin.hotpush;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    // 比较两个文件列表，返回新列表中有差异的文件信息
    public static JSONArray fileDifferCompare(JSONArray oldFileList,JSONArray newFileList){
        boolean error = false;
        // 比较 , 找出不同的文件
        JSONArray different = new JSONArray();// 不同列表
        try{
            HashMap<String,String> oldFileList1 = new HashMap<>();
            for(int i=0;i<oldFileList.length();i++){
                JSONObject object = oldFileList.getJSONObject(i);
                // Missing or null keys become the empty string instead of throwing.
                String file = object.isNull("file")?"":object.getString("file");
                String hash = object.isNull("hash")?"":object.getString("hash");
                oldFileList1.put(file,hash);
            }
            for(int i=0;i<newFileList.length();i++){
                JSONObject object = newFileList.getJSONObject(i);
                String file = object.isNull("file")?"":object.getString("file");
                String hash = object.isNull("hash")?"":object.getString("hash");
                if(!file.equals("")){
                    if(!oldFileList1.containsKey(file)){ // 旧文件不包含该文件
                        different.put(object);
                    }else{  // 都包含,比较新旧文件的 md5
                        if(!hash.equals(oldFileList1.get(file))){// 比较 md5
                            different.put(object);
                        }
                    }
                }
            }
        }catch (JSONException e){
            System.out.println("----> compare error");
            e.printStackTrace();
            error = true;
        }
        // Any JSONException, such as a non-object element, discards the partial result and returns
        // an empty array, which is the same value as when nothing differs.
        if(error){
            return new JSONArray();
        }
        return different;
    }

    // 删除文件和文件夹
    public static void deleteFileAndDir(String path){
        // This needs API 26 for java.nio.file; on older versions nothing is deleted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Path root = Paths.get(path);
            try {
                // Files are deleted as they are visited, and each directory only after its
                // contents, so every directory is empty by the time Files.delete reaches it.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        System.out.printf("文件被删除 : %s%n", file);
                        return FileVisitResult.CONTINUE;
                    }
                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        System.out.printf("文件夹被删除: %s%n", dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }catch(Exception e){
                System.out.println("删除文件和文件夹失败，路径={}"+path);
            }
        }
    }

    // 读取文件转换成 JSONArray 数据
    public static JSONArray readFileToJSONArray(String fileName){
        // Returns an empty array when the file is missing, empty or not valid JSON, because files
        // is replaced only after a successful parse.
        JSONArray files = new JSONArray();
        File file = new File(fileName);
        if(file.exists()){
            try(InputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                String temp = "";
                String line="";
                while((line=reader.readLine())!=null){
                    // Lines are concatenated without their line breaks before parsing.
                    temp += line;
                }
                // 如果读取结果不为空,则覆写 files 变量
                if(!temp.equals("")){
                    files = new JSONArray(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return files;
    }

    // 读取文件转换成 JSONObject 数据
    public static JSONObject readFileToJSONObject(String fileName){
        // Follows the same reading rules as readFileToJSONArray, but the content must be a JSON
        // object; otherwise an empty object is returned.
        JSONObject files = new JSONObject();
        File file = new File(fileName);
        if(file.exists()){
            try(InputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                String temp = "";
                String line="";
                while((line=reader.readLine())!=null){
                    temp += line;
                }
                // 如果读取结果不为空,则覆写 files 变量
                if(!temp.equals("")){
                    files = new JSONObject(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return files;
    }

    /**
     * Copies is into fileName through a buffer of length bytes, creating the parent directory
     * first. fileName must contain File.separator, since the text before its last occurrence is
     * taken as that directory. The stream is read to its end but not closed here, so callers keep
     * ownership of it. Returns true only when writing and flushing finish without an IOException.
     */
    private static boolean createFileCode(InputStream is,String fileName,int length){
        int pos = fileName.lastIndexOf(File.separator);
        String path = fileName.substring(0,pos);// 获得文件夹路径
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) { // 确保文件夹一定存在
            return false;
        }
        boolean done = false;
        try (FileOutputStream fos = new FileOutputStream(fileName)){
            byte[] bytes = new byte[length];
            int read;
            // A read of -1 marks the end of the stream, and the > 0 test also stops on a
            // zero-length read.
            while ((read = is.read(bytes)) > 0) {
                fos.write(bytes, 0, read);
            }
            fos.flush();
            done = true;
        } catch (IOException e) {
            System.out.println("copy file "+ fileName + " fail!");
        }
        return done;
    }

    // 复制文件
    public static boolean copyFile(InputStream is,String fileName){
        return createFileCode(is,fileName,1024);
    }

    public static boolean createFile(InputStream is,String fileName){
        return createFileCode(is,fileName,1024);
    }

    // 将内容保存到 shareData 目录下
    public static File saveToShareDataDir(String fileName,String dirName,Context ctx,InputStream inputStream){
        // getExternalFilesDir(null) is the app's own external files root, and dirName is created
        // under it when absent.
        File dir = new File(ctx.getExternalFilesDir(null),dirName);
        if(!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(dir,fileName);
        // Names such as "../x" that resolve outside dir are rejected with null before any file is
        // opened.
        if(!isInsideDir(dir,file)){
            return null;
        }
        try(OutputStream outputStream = new FileOutputStream(file)){
            byte[] buffer = new byte[1024];
            int length;
            // The whole stream is copied; an IOException returns null, and the input stream is not
            // closed here.
            while((length = inputStream.read(buffer)) != -1){
                outputStream.write(buffer,0,length);
            }
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
        return file;
    }

    // 判断文件是否位于指定目录之下
    private static boolean isInsideDir(File dir,File file){
        try{
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // A separator is appended so that a sibling is not matched by prefix. With dir
            // /d/shareData, the file /d/shareDataX/f fails because it does not start with
            // /d/shareData/. The directory itself also fails the test.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    // 复制文件夹
    public static boolean copyDir(String srcPath, String destPath) {
        // Regular files are copied directly and every other entry is recursed into as a directory.
        // The result is false if any copy fails, but the remaining entries are still attempted.
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        File dest = new File(destPath);
        // 目标文件夹一定存在
        if (!dest.exists() && !dest.mkdirs()) {
            return false;
        }
        boolean result = true;
        for (File file : src.listFiles()) {
            if (file.isFile()) {
                try(FileInputStream fis = new FileInputStream(file)) {
                    result &= copyFile(fis,destPath + File.separator + file.getName());
                } catch (IOException e) {
                    Log.e("FileUtils --> ", "copy file " + srcPath + File.separator + file.getName() +" fail!");
                    e.printStackTrace();
                    result = false;
                }
            } else {
                int pos = file.getPath().lastIndexOf(File.separator);
                // pos points at the last separator, so dirName keeps its leading separator, as in
                // "/assets", and can be appended directly to both paths.
                String dirName = file.getPath().substring(pos);
                result &= copyDir(srcPath + dirName, destPath + dirName);
           }
        }
        return result;
    }

    // 计算文件MD5
    public static String getFileMD5(String filePath) {
        if (filePath == null || filePath.equals("")) {
            return "";
        }
        return getFileMD5(new File(filePath));
    }

    /**
     * Returns the MD5 of the file's bytes as 32 lowercase hex characters, or "" when the file is
     * null, missing, not a regular file or cannot be read.
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte buffer[] = new byte[8192];
            int len;
            try (InputStream is = new FileInputStream(file)) {
                while ((len = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0-255, so byte -5 becomes "fb"
                // instead of "fffffffb". A one-digit result such as "a" is padded to "0a" to keep
                // two characters per byte.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch(Exception e) {
            System.out.println("getFileMD5 error --> " + file.getAbsolutePath());
            e.printStackTrace();
        }
        return "";
    }

}
