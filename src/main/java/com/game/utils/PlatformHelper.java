/*
 * Static helpers behind the activity's bridge methods: logging under one tag, sending strings back
 * to Unity, and opening other apps, stores, share sheets and SMS through intents. Several intent
 * helpers try a specific target first and fall back to a plain view of the given url when that
 * fails; openSmsView and openShareView catch nothing. Other methods read launch-intent data, the
 * clipboard, the locale, and a block stored at the end of the installed package. It also shows a
 * date picker, checks for an emulator and sets immersive full screen.
 */
package com.game.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.snail.antifake.jni.EmulatorDetectUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PlatformHelper {

    public static void logDebug(String msg) {
        Log.d("com.game.core", msg);
    }

    public static void logError(String msg) {
        Log.e("com.game.core", msg);
    }

    public static void callUnityLua(final String luaFunc, final String params) {
        logDebug("LuaFunction:" + luaFunc + ",  JsonString:" + params);
        // Unity receives one string, luaFunc and params joined by '#', on the StartMain object's
        // NativeCallLua method; for example ("OnDatePickerResult", "x") becomes
        // "OnDatePickerResult#x".
        UnityPlayer.UnitySendMessage("StartMain", "NativeCallLua", luaFunc + "#" + params);
    }

    public static void showDatePicker(Activity activity) {
        // One Calendar gives today's date as the dialog's starting value and is reused to build
        // the picked date.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so no shift is needed; the
                // yyyy-MM-dd pattern prints them one-based.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String retTime = format.format(calendar.getTime());
                logDebug("Selected Date:" + retTime);
                // Runs only when a date is set; dismissing the dialog sends nothing to Unity.
                callUnityLua("OnDatePickerResult", retTime);
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.show();
    }

    public static String getLanguage() {
        Locale cLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the first entry of the user's locale list is used.
            cLocale = LocaleList.getDefault().get(0);
        } else {
            cLocale = Locale.getDefault();
        }
        // Returns language and country joined by a dash, such as "en-US"; a locale with no country
        // gives "en-".
        return cLocale.getLanguage() + "-" + cLocale.getCountry();
    }

    public static void sendToMessenger(Activity activity, String subject, String text, String image) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Targets one fixed package only; if that app is missing, startActivity throws and the
            // error is only logged.
            intent.setPackage("com.facebook.orca");
            // A non-empty image path takes priority: only the file URI is sent, and the subject
            // and text are dropped.
            if (image != null && image.length() != 0) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
                intent.setType("image/*");
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
            }
            activity.startActivity(intent);
        } catch (Exception ex) {
            logError(ex.getMessage());
        }
    }

    public static void openApplication(Activity activity, String url) {
        try {
            String packageName = null;
            if (url.startsWith("http://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return;
            } else if (url.startsWith("https://")) {
                packageName = url.replace("https://play.google.com/store/apps/details?id=", "");
            } else if (url.startsWith("market://")) {
                packageName = url.replace("market://details?id=", "");
            } else {
                packageName = url;
            }
            // An https link that did not start with the store details prefix keeps its scheme and
            // is simply viewed.
            if (packageName.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                // The launch intent is null when the package is not installed; starting it then
                // fails, and the catch passes the original url to openGooglePlay.
                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageName));
            }
        } catch (Exception ex) {
            openGooglePlay(activity, url);
        }
    }

    public static void openGooglePlay(Activity activity, String url) {
        try {
            if (url.startsWith("http://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                String marketUrl = url;
                if (url.startsWith("https://")) {
                    marketUrl = url.replace("https://play.google.com/store/apps/", "market://");
                }
                if (marketUrl.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
                    activity.startActivity(intent);
                }
            }
        }
        catch (Exception ex) {
            try {
                // If the store intent fails, the raw url is tried once more, and a second failure
                // is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                logError(e.getMessage());
            }
        }
    }

    public static void openSmsView(Activity activity, String text) {
        // The smsto: URI carries no recipient, and the text goes in the sms_body extra.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", text);
        activity.startActivity(sendIntent);
    }

    public static void openFacebook(Activity activity, String url) {
        try {
            // Throws when that app package is absent, which sends control to the catch and a plain
            // view of url.
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String pageUrl = url;
            if (url.startsWith("https://www.facebook.com/")) {
                pageUrl = url.replace("https://www.facebook.com/", "");
                pageUrl = pageUrl.replace("/", "");
                pageUrl = "fb://page/" + pageUrl;

            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            activity.startActivity(intent);
        }
        catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    public static void openShareView(Activity activity, String subject, String text, String image) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (image != null && image.length() != 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
            shareIntent.setType("image/*");
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
        }
        // Wrapped in a chooser titled "Share"; failures are not caught here.
        activity.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Returns the "data" query parameter of the launching intent's URI, which getQueryParameter
     * has already decoded. It returns "" when there is no intent, no URI, no such parameter, or
     * the URI cannot hold one (as "mailto:").
     */
    public static String getSchemeData(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return "";
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return "";
        }
        try {
            String data = uri.getQueryParameter("data");
            return data != null ? data : "";
        }
        catch (Exception ex) {
            return "";
        }
    }

    public static String getUuid() {
        return DeviceUuid.getUuid();
    }

    public static short readLittleEndianShort(byte[] bytes, int offset) {
        // Two bytes are read low byte first, so {0x14, 0x00} gives 20; the result is a signed
        // short.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes[offset]);
        buffer.put(bytes[offset+1]);
        return buffer.getShort(0);
    }

    // Reads the block stored at the end of the package file; its length is in the last two bytes.
    public static String readFromPackage(Context context) {
        // getPackageCodePath points at the installed package file.
        File source = new File(context.getPackageCodePath());
        long fileLen = -1;
        RandomAccessFile randomFile = null;
        String comment = null;
        try {
            randomFile = new RandomAccessFile(source, "r");
            fileLen = randomFile.length();
            byte[] valInfo = new byte[2];
            // The last two bytes hold the block length. In a 1000-byte file whose length field
            // reads 20, the block is read from offset 978 through 997.
            randomFile.seek(fileLen - 2);
            randomFile.readFully(valInfo);
            short blockLen = readLittleEndianShort(valInfo, 0);
            valInfo = new byte[blockLen];
            randomFile.seek(fileLen - blockLen - 2);
            randomFile.readFully(valInfo);
            comment = new String(valInfo, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // null when any step above failed, including a file that is too short or a length that
        // does not fit.
        return comment;
    }

    public static void clearSchemeData(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        // Clearing the data makes later getSchemeData calls on this same intent return "".
        intent.setData(null);
    }

    public static void checkEnv(Activity activity, boolean force) {
        // Returns at once when force is true or no emulator is detected; otherwise the activity is
        // finished and the process exits with status 1.
        if (force || !isEmulator(activity)) {
            return;
        }
        logError("Can not running on this device");
        activity.finish();
        System.exit(1);
    }

    public static boolean isEmulator(Context context) {
        // The context is ignored; detection relies entirely on the library's static check.
        return EmulatorDetectUtil.isEmulator();
    }

    public static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Stored as plain text labelled "data", replacing the current clip.
        ClipData clip = ClipData.newPlainText("data",text);
        clipboard.setPrimaryClip(clip);
    }

    public static String getClipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of a plain-text clip is read; any other clip, or an item without
        // text, gives "".
        if (clipboard.hasPrimaryClip() && 
                clipboard.getPrimaryClipDescription().hasMimeType(
                        ClipDescription.MIMETYPE_TEXT_PLAIN
                        )) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();
            if (text != null) {
                return text.toString();
            }
        }
        return "";
    }

    public static void hideSystemUi(Activity activity) {
        final int apiLevel = Build.VERSION.SDK_INT;
        // Between Honeycomb and KitKat, both exclusive, a raw flag value is set; on Honeycomb and
        // older nothing changes.
        if (apiLevel > Build.VERSION_CODES.HONEYCOMB && apiLevel < Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (apiLevel >= Build.VERSION_CODES.KITKAT) {
            // From KitKat the status and navigation bars are hidden in sticky immersive mode,
            // where a swipe shows them only briefly.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
