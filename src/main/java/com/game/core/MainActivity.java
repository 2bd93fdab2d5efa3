/*
 * Activity whose underscore-prefixed public methods are one-line pass-throughs to PlatformHelper,
 * each handing over this activity as context, plus an accessor for the module holder. At creation
 * it hides the system bars, then fetches and initialises the ModuleHolder singleton, which
 * receives every activity result. Permission results go to DeviceUuid instead. mainMgr stays null
 * until onCreate has run, so the callbacks that use it depend on that order.
 */
package com.game.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.onevcat.uniwebview.AndroidPlugin;

import com.game.utils.DeviceUuid;
import com.game.utils.PlatformHelper;
import com.game.utils.modules.ModuleHolder;

public class MainActivity extends AndroidPlugin {
    /**
     * Set in onCreate and null before that, so _getMainMgr can return null if called earlier.
     */
    public ModuleHolder mainMgr;

    public void _openApplication(String url) {
        PlatformHelper.openApplication(this, url);
    }

    public void _openShareView(String subject, String text, String filename) {
        PlatformHelper.openShareView(this, subject, text, filename);
    }


    public void _openGooglePlay(String url) {
        PlatformHelper.openGooglePlay(this, url);
    }

    public String _readFromPackage() {
        return PlatformHelper.readFromPackage(this);
    }

    public void _showDatepicker() {
        PlatformHelper.showDatePicker(this);
    }

    public String _getUUID() {
        return PlatformHelper.getUuid();
    }

    public void _sendToMessenger(String subject, String text, String filename) {
        PlatformHelper.sendToMessenger(this, subject, text, filename);
    }

    public String _getSchemeData() {
        return PlatformHelper.getSchemeData(this);
    }

    public void _clearSchemeData() {
        PlatformHelper.clearSchemeData(this);
    }

    public String _getClipboard() {
        return PlatformHelper.getClipboard(this);
    }

    public void _setClipboard(String content) {
        PlatformHelper.copyToClipboard(this, content);
    }

    public void _openFacebook(String url) {
        PlatformHelper.openFacebook(this, url);
    }

    public void _openSmsView(String text) {
        PlatformHelper.openSmsView(this, text);
    }

    public String _getLanguage() {
        return PlatformHelper.getLanguage();
    }

    public void _checkEnv(boolean force) {
        PlatformHelper.checkEnv(this, force);
    }

    public ModuleHolder _getMainMgr() {
        return this.mainMgr;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // On devices whose manufacturer reads huawei in any letter case, startup waits 200 ms
        // before the base activity is created; an interrupted sleep is ignored and startup carries
        // on.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {

            }
        }
        super.onCreate(savedInstanceState);
        PlatformHelper.hideSystemUi(this);
        // The holder is initialised only after the base onCreate and the system-UI change, so it
        // is handed an activity that has already been created.
        mainMgr = ModuleHolder.getInstance();
        mainMgr.init(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        PlatformHelper.logDebug("onActivityResult=> requestCode:" + requestCode + ", resultCode" + resultCode);
        // Relies on onCreate having set mainMgr before any result arrives.
        mainMgr.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed to DeviceUuid, which acts only on its own request code
        // 111; results for other request codes are handled nowhere in this class.
        DeviceUuid.onPermissionResult(requestCode, permissions, grantResults);
    }
}
