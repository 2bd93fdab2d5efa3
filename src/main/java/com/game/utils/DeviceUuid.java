/*
 * Keeps one identifier per install and tries to recover an earlier one by storing it in
 * SharedPreferences and in a _game.data file in each of four directories. initUuid looks in
 * preferences and then in each directory in a fixed order, and creates a fresh random id only when
 * every place is empty; saveUuid then writes the value back everywhere. Writes outside the app's
 * own external folder wait on storage permission. checkStoragePermission asks for it, and the
 * activity forwards the answer to onPermissionResult, which repeats the save. All state is static
 * and is set up once from Unity's current activity when the class loads.
 */
package com.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceUuid {
    /**
     * Cached id; null until initUuid runs, after which it holds the value that was found or
     * created.
     */
    public static String uuid;
    public static String externalPackageDictPath = "";
    public static String tag = "com.game.core";
    public static String internalDictPath = "";
    public static String externalStorageRoot = "";
    public static String externalDictPath = "";
    public static Context context;


    public static String[] storagePermissions;
    static {
        // Class loading needs UnityPlayer.currentActivity to be set; otherwise this block throws
        // and the class cannot be used at all.
        context = UnityPlayer.currentActivity;
        String packageName = context.getApplicationInfo().packageName;
        externalPackageDictPath = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files" + "/dict";
        // This directory is named after tag rather than the package name, so every app using the
        // same tag reads and writes the same file.
        externalDictPath = Environment.getExternalStorageDirectory() + "/Android/data/" + tag + "/dict";
        externalStorageRoot = Environment.getExternalStorageDirectory() + "";
        internalDictPath = context.getDir("dict", Context.MODE_PRIVATE).getAbsolutePath();
        storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static void initUuid() {
        SharedPreferences sp = context.getSharedPreferences("_shared_uuid_",
                Context.MODE_PRIVATE);
        // An empty string means "not found" at each step, and the local uuid shadows the static
        // field until the assignment at the end.
        String uuid = sp.getString("_shared_key_uuid_", "");
        if (uuid.equals("")) {
            uuid = readDataFile(externalPackageDictPath);
            if (uuid.equals("")) {
                uuid = readDataFile(externalDictPath);
                if (uuid.equals("")) {
                    uuid = readDataFile(externalStorageRoot);
                    if (uuid.equals("")) {
                        uuid = readDataFile(internalDictPath);
                        if (uuid.equals("")) {
                            // A fresh UUID with its four dashes removed, leaving 32 hex
                            // characters.
                            uuid = UUID.randomUUID().toString().replace("-", "");
                        }
                    }
                }
            }
        }
        DeviceUuid.uuid = uuid;
        // Saves even a value that was just read back, which copies it to whichever locations were
        // missing it.
        saveUuid(uuid, true);
    }


    public static String getUuid() {
        String uuid = DeviceUuid.uuid;
        // The first call initialises lazily; later calls return the cached value.
        if (uuid == null || uuid.length() == 0) {
            initUuid();
        }
        return DeviceUuid.uuid;
    }

    public static void saveUuid(String uuid, boolean checkPermission) {
        SharedPreferences sp = context.getSharedPreferences("_shared_uuid_",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("_shared_key_uuid_", uuid);
        // commit writes synchronously, so the preference is stored before any file is written.
        editor.commit();
        // The app's own external folder is written without any permission check.
        writeDataFile(externalPackageDictPath, uuid);
        // When checkPermission is true and permission is not granted, a request is started and the
        // three writes below are skipped until onPermissionResult saves again with false.
        if (!checkPermission || checkStoragePermission((Activity)context)) {
            writeDataFile(externalDictPath, uuid);
            writeDataFile(externalStorageRoot, uuid);
            writeDataFile(internalDictPath, uuid);
        }
    }

    public static void writeDataFile(String dict, String data) {
        File dictFile = new File(dict);
        if(!dictFile.exists() ) {
            // The result of mkdirs is ignored; a directory that could not be created shows up as
            // an IOException when the file is opened below.
            dictFile.mkdirs();
        }
        FileWriter writer = null;
        try {
            String path = dict + "/_game.data";
            // Opening with false overwrites any earlier content instead of appending.
            writer = new FileWriter(path, false);
            writer.write(data);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String readDataFile(String dict) {
        String path = dict + "/_game.data";
        File dictFile = new File(path);
        final StringBuffer buffer = new StringBuffer();
        if(dictFile.exists() ) {
            FileReader reader = null;
            try {
                reader = new FileReader(path);
                BufferedReader bis = new BufferedReader(reader);
                // Lines are appended without separators, so a multi-line file comes back joined; a
                // missing or unreadable file gives "".
                while (bis.ready()) {
                    buffer.append(bis.readLine());
                }
                bis.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }


    public static boolean checkStoragePermission(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Asks for both storage permissions under request code 111 and returns false at once;
            // the answer arrives later through onPermissionResult.
            ActivityCompat.requestPermissions(activity,
                storagePermissions,
                111);
            return false;
        }
        return true;
    }

    public static void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111 && grantResults.length > 0 ) {
            // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE given the
            // order of entries in storagePermissions.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Passing false skips the permission check, so the three guarded writes go through
                // without starting another request.
                saveUuid(DeviceUuid.uuid, false);
            }
        }
    }
}
