/*
 * Runs a chain of activities. _openCamera or _openImages starts a capture or pick, and the host
 * forwards the results to onActivityResult. That method starts the system crop activity, which
 * writes into one temporary JPEG, and the crop result is reported to Lua. Every step shares
 * imageDir and tmpImageName, so one flow uses one file, and each new camera or gallery call
 * deletes the previous file first. imageDir is set only in setupCacheDir, so _getImageDir returns
 * "" until a camera or gallery call has run.
 */
package com.game.utils.modules;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.game.utils.PlatformHelper;

/**
 * Picks an image from the camera or the gallery, crops it into one fixed temporary JPEG, and
 * reports to "OnImageSelected". Codes: 0 cropped file ready, 1 camera cancelled, 2 and 3 gallery
 * cancelled or returned no data, 4 crop file missing or empty, 5 crop cancelled, 6 temporary
 * file not created.
 */
public class ImageManager {

    /**
     * ModuleHolder forwards every activity result here, so these codes must differ from other
     * request codes the host activity uses. Codes that match none of them are ignored.
     */
    private final int REQUEST_CAMERA = 20001;
    private final int REQUEST_SQUARE_IMAGE = 20002;
    private final int REQUEST_FREE_IMAGE = 20003;
    private final int REQUEST_CROP = 20000;

    //临时jpg文件名
    private final String tmpImageName = "_tmp_img_.jpg";

    //图片缓存路径
    public String imageDir = "";
    //当前Activity
    public Activity activity;

    /**
     * 构造函数
     *
     * @param activity 父Activity
     */
    public ImageManager(Activity activity) {
        this.activity = activity;
    }


    ////////////////////////////////////////////////
    ////////////////    对外接口    ////////////////
    ////////////////////////////////////////////////

    // 图片保存到相册
    public boolean _copyToAlbum(String imgPath) {
        // Inserts the file into MediaStore with an empty title and description, then broadcasts a
        // media scan of the path. Any exception gives false; otherwise the method returns true.
        try {
            // 添加到 Media 库
            MediaStore.Images.Media.insertImage(
                    activity.getContentResolver(),
                    imgPath,
                    "",
                    "");

            // 更新 Media 库
            activity.sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(
                                    new File(imgPath))));

        } catch (FileNotFoundException e) {
            PlatformHelper.logDebug("copyToAlbum error:" + e.getMessage());
            return false;
        } catch (Exception e) {
            PlatformHelper.logDebug("copyToAlbum error:" + e.getMessage());
            return false;
        }

        return true;
    }

    // 获取图片缓存路径
    public String _getImageDir() {
        // Returns "" until setupCacheDir has run once.
        return imageDir;
    }

    // 打开照相机
    public void _openCamera() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recreates the directory or deletes the old temp file, so the camera writes a new
                // file.
                ImageManager.prepare(ImageManager.this);

                // 指定拍照存储路径
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full photo to <Pictures>/cache/_tmp_img_.jpg. The
                // REQUEST_CAMERA branch then crops that file and does not read the returned
                // intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imageDir, tmpImageName)));
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            }
        });
    }

    // 打开相册（withSquare:bool 是否裁成边长基本相同）
    public void _openImages(final boolean withSquare) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageManager.prepare(ImageManager.this);

                Intent intent;
                // Above API 23 (M) the picker uses ACTION_GET_CONTENT; API 23 and below use
                // ACTION_PICK.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // 高版本系统打开相册
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                } else {
                    intent = new Intent(Intent.ACTION_PICK);
                }
                intent.setType("image/*");
                // withSquare true leads to a 1:1 crop through REQUEST_SQUARE_IMAGE. false leads
                // to a free crop through REQUEST_FREE_IMAGE.
                if (withSquare) {
                    activity.startActivityForResult(intent, REQUEST_SQUARE_IMAGE);
                } else {
                    activity.startActivityForResult(intent, REQUEST_FREE_IMAGE);
                }
            }
        });
    }

    ////////////////////////////////////////////////
    ////////////////    内部实现    ////////////////
    ////////////////////////////////////////////////

    // 创建缓存并准备路径（每次执行时都要进行判断）
    public static void prepare(ImageManager mgr) {
        mgr.setupCacheDir();
    }

    // 创建缓存路径
    public final void setupCacheDir() {
        // Public external Pictures directory plus "/cache", for example
        // /storage/emulated/0/Pictures/cache on many devices.
        imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/cache";
        File dir = new File(imageDir);
        // A newly created directory has no temp file. An existing directory has its old temp file
        // removed, so a new flow never finds output left by the last one.
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // 删除临时照片路径
            final File tmp = new File(imageDir, tmpImageName);
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    // Activity回调
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            switch (resultCode) {
                case Activity.RESULT_OK: // 直接裁剪（临时文件）
                {
                    // For the camera, the crop reads from and writes to the same temporary file.
                    Uri srcUri = Uri.fromFile(new File(imageDir, tmpImageName));
                    startCrop(srcUri, true);
                }
                break;
                default: {
                    sendImageResult(1);
                }
                break;
            }
        } else if (requestCode == REQUEST_SQUARE_IMAGE) {
            switch (resultCode) {
                case Activity.RESULT_OK: // 直接裁剪
                {
                    // A RESULT_OK with no intent sends the same code as a cancel.
                    if (data != null) {
                        Uri srcUri = data.getData();
                        startCrop(srcUri, true);
                    } else {
                        sendImageResult(2);
                    }
                }
                break;
                default: {
                    sendImageResult(2);
                }
                break;
            }
        } else if (requestCode == REQUEST_FREE_IMAGE) {
            switch (resultCode) {
                case Activity.RESULT_OK: // 直接裁剪
                {
                    if (data != null) {
                        Uri srcUri = data.getData();
                        startCrop(srcUri, false);
                    } else {
                        sendImageResult(3);
                    }
                }
                break;
                default: {
                    sendImageResult(3);
                }
                break;
            }
        } else if (requestCode == REQUEST_CROP) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    File f = getTmpFile();
                    // getTmpFile creates an empty file when none exists, so an empty file means the
                    // crop app wrote nothing: code 4.
                    if (f != null && f.length() > 0) {
                        sendImageResult(0);
                    } else {
                        sendImageResult(4);
                    }
                }
                break;
                default: {
                    sendImageResult(5);
                }
                break;
            }
        }
    }

    // 开始裁剪
    public final void startCrop(Uri srcFile, boolean isSquare) {
        //启动手机的裁剪页面(规格)
        final Intent intent = new Intent("com.android.camera.action.CROP");
        // Above API 23 the crop activity is given read permission on the picked URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(srcFile, "image/*");
        intent.putExtra("crop", "true");
        // A square crop fixes a 1:1 ratio and a 512×512 output. A free crop sets neither, so the
        // crop activity chooses the shape and size.
        if (isSquare) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 512);
            intent.putExtra("outputY", 512);
        }
        // With return-data false, the crop result is written to EXTRA_OUTPUT, so the REQUEST_CROP
        // branch checks the file and not the intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // getTmpFile creates the file before cropping starts. That is why an empty file afterwards
        // means the crop wrote nothing.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTmpFile()));
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    // 获取裁剪后文件（并创建）
    public final File getTmpFile() {
        // Creates the directory again if it was removed after setupCacheDir.
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 临时文件（剪裁完成后的文件）
        final File file = new File(dir, tmpImageName);
        try {
            // createNewFile leaves an existing file untouched, so the camera photo is not erased
            // before its crop. On IOException, code 6 is sent but the file is still returned and
            // used.
            file.createNewFile();
        } catch (IOException e) {
            sendImageResult(6);
            PlatformHelper.logError("create file error:" + file.getPath() + ", error:" + e.getMessage());
        }
        return file;
    }

    // 通知选择图片完成
    public final void sendImageResult(int code) {
        // Every message carries the same file name, even with failure codes; the image is at
        // imageDir plus this name.
        try {
            final JSONObject jo = new JSONObject();
            jo.put("code", code);
            jo.put("name", tmpImageName);

            PlatformHelper.callUnityLua("OnImageSelected", jo.toString());
        } catch (JSONException e) {
            PlatformHelper.logError(e.getMessage());
        }
    }
}
