/*
 * A lazily created singleton that owns one BillingManager and one ImageManager for the host
 * activity. init must run before the getters or onActivityResult are used; before that, the
 * getters return null and onActivityResult throws.
 */
package com.game.utils.modules;

import android.app.Activity;
import android.content.Intent;

public class ModuleHolder {

    public static ModuleHolder instance;
    // 持有activity引用
    public Activity activity;

    // billing 管理器
    public BillingManager billingMgr;
    // 图片处理管理器
    public ImageManager imageMgr;

    public static ModuleHolder getInstance() {
        if (instance == null) {
            instance = new ModuleHolder();
        }

        return instance;
    }

    // 获取BillingMgr
	public BillingManager _getBillingMgr() {
		return billingMgr;
    }

    // 获取图片管理器
    public ImageManager _getImageMgr() {
        return imageMgr;
    }

    // 初始化
    public void init(Activity activity) {
        // Calling init again replaces both managers with new ones built on the new activity.
        this.activity = activity;

        // 创建billing管理器
        billingMgr = new BillingManager(activity);

        // 初始化图片管理器
        imageMgr = new ImageManager(this.activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the image manager receives activity results; billing results come through the
        // BillingClient listeners instead.
        imageMgr.onActivityResult(requestCode, resultCode, data);
    }
}
