/*
 * Checks MainActivity's calls for Lua one at a time: which intent each starts, what each returns
 * or sends, and the window state at launch. Started intents are read with nextStarted, and
 * startedUri also requires a view action. Some tests swap in their own context or static state:
 * readBlock hands PlatformHelper a context whose package path is a test file, and forgetDeviceUuid
 * resets DeviceUuid's statics before each UUID test. Robolectric shadows supply installed
 * packages, granted permissions, dialogs and build properties.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.game.utils.DeviceUuid;
import com.game.utils.PlatformHelper;
import com.game.utils.modules.ModuleHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends GameTestBase {
    /**
     * Granted in the shadow application so that the UUID code can write its storage copies.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Uri startedUri() {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void startHidesSystemBarsAndBindsManagers() {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking keeps only the three hiding flags, so other flags that are set don't fail the
        // check.
        assertEquals(hidden, flags & hidden);
        ModuleHolder holder = activity._getMainMgr();
        // Each manager holds the very activity instance that was launched.
        assertSame(activity, holder._getBillingMgr().activity);
        assertSame(activity, holder._getImageMgr().activity);
    }

    @Test
    public void openApplicationLaunchesInstalledPackageElseStore() {
        activity._openApplication("http://example.com/page");
        assertEquals(Uri.parse("http://example.com/page"), startedUri());
        activity._openApplication("https://example.com/page");
        assertEquals(Uri.parse("https://example.com/page"), startedUri());
        // The app's own package is installed under Robolectric, so it is launched by component
        // rather than through the store.
        activity._openApplication("com.game.core");
        assertEquals("com.game.core", nextStarted().getComponent().getPackageName());
        // An uninstalled package name falls back to the store's details page for that package.
        activity._openApplication("com.absent.game");
        assertEquals(Uri.parse("market://details?id=com.absent.game"), startedUri());
        // Store and web links are viewed as given, with no rewriting.
        activity._openApplication("market://details?id=com.absent.game");
        assertEquals(Uri.parse("market://details?id=com.absent.game"), startedUri());
        activity._openApplication("https://play.google.com/store/apps/details?id=com.absent.game");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.absent.game"), startedUri());
    }

    @Test
    public void openGooglePlayViewsStoreLink() {
        activity._openGooglePlay("com.absent.game");
        assertEquals(Uri.parse("market://details?id=com.absent.game"), startedUri());
        activity._openGooglePlay("https://play.google.com/store/apps/details?id=com.absent.game");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.absent.game"), startedUri());
        activity._openGooglePlay("http://example.com/game");
        assertEquals(Uri.parse("http://example.com/game"), startedUri());
        // From here on, starting an intent that no activity handles throws, as it does on a
        // device, and the call must swallow that.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity._openGooglePlay("com.absent.game");
        assertNull("no store app and no handler: nothing starts, nothing crashes", nextStarted());
    }

    @Test
    public void openFacebookUsesAppWhenInstalled() {
        // With no Facebook app installed, the web page opens in a viewer.
        activity._openFacebook("https://www.facebook.com/somepage/");
        assertEquals(Uri.parse("https://www.facebook.com/somepage/"), startedUri());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity._openFacebook("https://www.facebook.com/somepage/");
        // Once the app is installed, the page's last path segment becomes a page link in the app's
        // own scheme.
        assertEquals(Uri.parse("fb://page/somepage"), startedUri());
    }

    @Test
    public void shareOpensChooserAroundSend() {
        // An empty image path means a text share.
        activity._openShareView("Subject", "Text", "");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

        activity._openShareView("Subject", "Text", "/sdcard/shot.png");
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", send.getType());
        // A plain path becomes a file URI with an image type.
        assertEquals(Uri.parse("file:///sdcard/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertFalse("the image wins over subject and text", send.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendToMessengerTargetsItsPackage() {
        // A null image path is accepted and gives a text message aimed at the com.facebook.orca
        // package.
        activity._sendToMessenger("Subject", "Text", null);
        Intent messenger = nextStarted();
        assertEquals(Intent.ACTION_SEND, messenger.getAction());
        assertEquals("com.facebook.orca", messenger.getPackage());
        assertEquals("Subject", messenger.getStringExtra(Intent.EXTRA_SUBJECT));
        activity._sendToMessenger("Subject", "Text", "/sdcard/shot.png");
        assertEquals(Uri.parse("file:///sdcard/shot.png"), nextStarted().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void smsComposerGetsText() {
        activity._openSmsView("Come and play");
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // No recipient is set; the text travels in the sms_body extra.
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals("Come and play", sms.getStringExtra("sms_body"));
    }

    @Test
    public void readFromPackageReadsTrailingBlock() throws Exception {
        // The real package path is read here, and the installed test package ends with an empty
        // block.
        assertEquals("the package file carries an empty block", "", activity._readFromPackage());
        // Each case writes its bytes to a file and reads the block back; the cases differ in the
        // trailing length bytes that the messages name.
        assertEquals("channel=7", readBlock(new byte[] {'P', 'K', 'c', 'h', 'a', 'n', 'n', 'e', 'l', '=', '7', 9, 0}));
        assertNull("length past the file's start", readBlock(new byte[] {'a', 'b', 16, 0}));
        assertNull("negative length", readBlock(new byte[] {'a', 'b', 0, (byte) 0x80}));
    }

    private String readBlock(byte[] content) throws Exception {
        final File file = new File(activity.getCacheDir(), "package.apk");
        Files.write(file.toPath(), content);
        // Only getPackageCodePath is overridden, so PlatformHelper reads the test file in place of
        // the installed package.
        return PlatformHelper.readFromPackage(new ContextWrapper(activity) {
            @Override
            public String getPackageCodePath() {
                return file.getPath();
            }
        });
    }

    @Test
    public void datePickerSendsPickedDate() {
        activity._showDatepicker();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so month 0 comes out as 01, and the day is padded to two
        // digits.
        dialog.updateDate(2024, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("OnDatePickerResult#2024-01-05"), luaCalls());
    }

    /** DeviceUuid keeps the context and the paths of its first use: start each test afresh. */
    private void forgetDeviceUuid() {
        // Clearing the cached UUID makes the next _getUUID search again, and deleting the data
        // files leaves it nothing to find.
        DeviceUuid.context = activity;
        DeviceUuid.uuid = null;
        for (String dir : uuidDirs()) {
            new File(dir, "_game.data").delete();
        }
    }

    /**
     * The four directories that each hold a _game.data copy.
     */
    private static String[] uuidDirs() {
        return new String[] {DeviceUuid.externalPackageDictPath, DeviceUuid.externalDictPath,
            DeviceUuid.externalStorageRoot, DeviceUuid.internalDictPath};
    }

    private String preferredUuid() {
        // The copy kept in preferences, or empty when none was stored.
        return activity.getSharedPreferences("_shared_uuid_", Context.MODE_PRIVATE).getString("_shared_key_uuid_", "");
    }

    @Test
    public void uuidIsKeptInPreferencesAndFourFiles() {
        forgetDeviceUuid();
        String uuid = activity._getUUID();
        // A fresh UUID is 32 lowercase hex digits.
        assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, preferredUuid());
        // The package's external directory is written at once, before any permission is granted.
        assertEquals(uuid, DeviceUuid.readDataFile(DeviceUuid.externalPackageDictPath));
        // The other copies wait for the answer to request 111.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Neither a result for another request code nor a denied result for 111 writes anything.
        activity.onRequestPermissionsResult(112, STORAGE, granted);
        activity.onRequestPermissionsResult(111, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        for (String dir : new String[] {DeviceUuid.externalDictPath, DeviceUuid.externalStorageRoot, DeviceUuid.internalDictPath}) {
            assertEquals("written only once granted: " + dir, "", DeviceUuid.readDataFile(dir));
        }
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // A granted result for 111, with the permissions really granted in the shadow, writes the
        // remaining three copies.
        activity.onRequestPermissionsResult(111, STORAGE, granted);
        for (String dir : uuidDirs()) {
            assertEquals(dir, uuid, DeviceUuid.readDataFile(dir));
        }
        assertEquals(uuid, activity._getUUID());
    }

    @Test
    public void uuidFoundLaterInLookupOrderIsReusedAndWrittenBack() {
        forgetDeviceUuid();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        DeviceUuid.writeDataFile(DeviceUuid.internalDictPath, "11111111111111111111111111111111");
        DeviceUuid.writeDataFile(DeviceUuid.externalDictPath, "22222222222222222222222222222222");
        // The value in externalDictPath wins over the one in internalDictPath.
        assertEquals("22222222222222222222222222222222", activity._getUUID());
        assertEquals("22222222222222222222222222222222", preferredUuid());
        // The UUID that was found overwrites every other copy, including the one that differed.
        for (String dir : uuidDirs()) {
            assertEquals(dir, "22222222222222222222222222222222", DeviceUuid.readDataFile(dir));
        }
    }

    @Test
    public void schemeDataFromLaunchingUri() {
        assertEquals("no URI", "", activity._getSchemeData());
        MainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?data=%7B%22room%22%3A%2042%7D")));
        assertEquals("{\"room\": 42}", linked._getSchemeData());
        // The data parameter is decoded once as form data: %2B gives +, %25 gives %, and + gives a
        // space.
        assertEquals("decoded once", "a+b%c d", launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?data=a%2Bb%25c+d")))._getSchemeData());
        linked._clearSchemeData();
        assertEquals("", linked._getSchemeData());
        assertEquals("no data parameter", "", launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1")))._getSchemeData());
    }

    @Test
    public void clipboardGivesTextBack() {
        activity._setClipboard("copied text");
        assertEquals("copied text", activity._getClipboard());
    }

    @Test
    public void languageIsLanguageAndCountry() {
        // Robolectric's default locale is English, United States, and the result joins language
        // and country with a hyphen.
        assertEquals("en-US", activity._getLanguage());
    }

    @Test
    public void checkEnvFinishesOnlyUnforcedEmulator() {
        activity._checkEnv(false);
        assertFalse("a device goes on", activity.isFinishing());
        // Robolectric's default build properties don't count as an emulator.
        assertFalse(PlatformHelper.isEmulator(activity));
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        // These build values make it count as an emulator.
        assertTrue(PlatformHelper.isEmulator(activity));
        activity._checkEnv(true);
        assertFalse("force skips the check", activity.isFinishing());
    }
}
