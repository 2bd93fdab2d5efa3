/*
 * Wraps Google Play Billing for in-app products and reports results as JSON to the Lua callback
 * "OnGooglePayResult" through PlatformHelper.callUnityLua. _queryInventory, _consumeAsync,
 * _payByGoogle and _queryPurchases each check that the client is ready first. If it is not, they
 * start a connection and drop the request, so the caller must call again after code 100 arrives.
 * _queryInventory fills skuDetailsMap later, in onSkuDetailsResponse, and _payByGoogle and
 * _getPrice only work for ids already in that map. PURCHASED purchases, whether they come from the
 * purchase flow or from _queryPurchases, stay in the purchases list until _consumeAsync consumes
 * them by token.
 */
package com.game.utils.modules;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.game.utils.PlatformHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * CODE_SUCCESS, CODE_ERROR, CODE_CONNECTED and CODE_DISCONNECTED are the values of the "code"
     * key sent to Lua. Code 0 comes with purchase fields, and the other codes come with a "data"
     * message.
     */
    public final int CODE_SUCCESS = 0;
	public final int CODE_ERROR = 1;

	public Activity activity; // Activity相关

	public BillingClient billingClient; // google支付接口

	/**
	 * Holds the ids from the most recent _queryInventory call; each call clears and refills it.
	 */
	public List<String> skuList; // SKU ID列表
	/**
	 * Keyed by SkuDetails.getSku() and replaced as a whole on every OK details response.
	 */
	public Map<String, SkuDetails> skuDetailsMap; // SKU详细数据map
	/**
	 * Purchases waiting to be consumed, with at most one entry per purchase token because
	 * handlePurchase checks before adding. An entry leaves only on a successful consume or on
	 * _uninitialize.
	 */
	public List<Purchase> purchases; // 支付结果列表

	public final int CODE_CONNECTED = 100;
	public final int CODE_DISCONNECTED = 200;

	/**
	 * The client is built here but not connected until _initialize runs. This object is registered
	 * as its listener, so purchase flow results arrive in onPurchasesUpdated.
	 */
	public BillingManager(Activity ac) {
		activity = ac;

		// 初始化SKU数据
		skuList = new ArrayList<>();
		skuDetailsMap = new HashMap<>();

		purchases = new ArrayList<>();

		// 设置BillingCllient
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

	///////// ---- 接口 ----
	// 查询可用SKU
	public void _queryInventory(String skus) {
		// When not connected, this starts a connection and drops the request. The caller receives
		// code 100 or 200 and must send the inventory query again.
		if (!isBillingReady()) {
			_initialize();// 未连接时重新初始化
			return;
		}

		try {
			// skus must be JSON array text: ["gem_1","gem_2"] gives a skuList of two ids. Each
			// element is converted with toString, so the number 5 becomes "5". Malformed text is
			// only logged and nothing is queried.
			JSONArray arr = new JSONArray(skus);
			skuList.clear();
			for (int i = 0; i < arr.length(); i++) {
				String sku = arr.get(i).toString();
				skuList.add(sku);
			}

			// 查询SKU数据
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
					.setSkusList(skuList).build();
			PlatformHelper.logDebug("querySkuDetailsAsync:" + skuList.size());
			// The result arrives later in onSkuDetailsResponse, so skuDetailsMap is not yet
			// updated when this method returns.
			billingClient.querySkuDetailsAsync(params, this);
		} catch (JSONException e) {
			PlatformHelper.logError(e.getMessage());
		}
	}

	// 消费商品
	public void _consumeAsync(String purchaseToken) {
		if (!isBillingReady()) {
			_initialize();// 未连接时重新初始化
			return;
		}

		// Every stored purchase whose token equals the given one is consumed. A token not in the
		// list does nothing and sends nothing to Lua.
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseToken().equals(purchaseToken)) {
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
						.build();

				ConsumeResponseListener listener = new ConsumeResponseListener() {

					@Override
					public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
						PlatformHelper.logDebug("consumeAsync: " + billingResult.getResponseCode() + ' '
								+ billingResult.getDebugMessage());
						// The purchase is removed only when the consume succeeds, so after a
						// failure the same token can be consumed again later. Failures are only
						// logged and never reported to Lua.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							purchases.remove(purchase);
						} else {
							PlatformHelper.logError("consumeAsync failed:" + purchaseToken + ", msg:" + consumedToken);
						}
					}
				};
				billingClient.consumeAsync(consumeParams, listener);
			}
		}
	}

	// 支付商品
	public void _payByGoogle(final String purchaseInfo) {
		if (!isBillingReady()) {
			_initialize();// 未连接时重新初始化
			return;
		}

		try {
			// purchaseInfo must be a JSON object with the string keys playerId, orderId and
			// identifier, such as {"playerId":"p1","orderId":"o9","identifier":"gem_1"}. A missing
			// key throws JSONException, which is only logged, so Lua gets no result.
			JSONObject jobj = new JSONObject(purchaseInfo);
			String playerId = jobj.getString("playerId");
			String orderId = jobj.getString("orderId");
			String id = jobj.getString("identifier");
			// The id must have come back from an earlier OK inventory query; otherwise code 1 is
			// sent with the missing id.
			SkuDetails skuDetails = skuDetailsMap.get(id);
			if (skuDetails != null) {
				PlatformHelper.logDebug("launchBillingFlow: BillingRequest " + id + ", " + orderId);
				final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
						.setObfuscatedAccountId(playerId).setObfuscatedProfileId(orderId).build();

				// The purchase screen is launched on the activity's UI thread, and its outcome
				// comes back through onPurchasesUpdated.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						billingClient.launchBillingFlow(activity, flowParams);
					}
				});
			} else {
				PlatformHelper.logDebug("Cant find identifier:" + id);
				sendResult(CODE_ERROR, "Cant find identifier:" + id);
			}
		} catch (JSONException e) {
			PlatformHelper.logError(e.getMessage());
		}
	}

	// 获取商品价格
	public String _getPrice(String identifier) {
		// Returns "" both when no details are loaded and when the id is unknown, so callers cannot
		// tell these cases apart. Otherwise it returns the formatted price text from SkuDetails.
		if (skuDetailsMap == null || skuDetailsMap.isEmpty()) {
			return "";
		}

		SkuDetails skuDetails = skuDetailsMap.get(identifier);
		if (skuDetails == null) {
			return "";
		}
		return skuDetails.getPrice();
	}

	// 查询购买玩家购买内容
	public void _queryPurchases() {
		if (!isBillingReady()) {
			_initialize();// 未连接时重新初始化
			return;
		}

		// A synchronous query of INAPP purchases. Each one passes through handlePurchase, so
		// bought but unconsumed items are sent to Lua again with code 0, while pending ones are
		// skipped.
		Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (purchaseResult != null) {
			// This local list shadows the field; handlePurchase still adds to the field list.
			List<Purchase> purchases = purchaseResult.getPurchasesList();
			if (purchases != null) {
				PlatformHelper.logDebug("queryPurchases: purchases count:" + purchases.size());
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			}
		}
	}

	// 初始化
	public void _initialize() {
		// When already connected, this reports code 100 at once instead of reconnecting. Otherwise
		// the code arrives later through onBillingSetupFinished.
		if (isBillingReady()) {
			sendResult(CODE_CONNECTED, ""); //通知已准备好
			return;
		}
		PlatformHelper.logDebug("BillingClient: Start connection...");
		billingClient.startConnection(this);
	}

	// 反初始化
	public void _uninitialize() {
		// Clears all ids, details and unconsumed purchases. After a later _initialize, the game
		// must query inventory and purchases again before paying or consuming.
		if (billingClient.isReady()) {
			billingClient.endConnection();
		}

		skuList.clear();
		skuDetailsMap.clear();
		purchases.clear();
	}

	///////// ---- PurchasesUpdatedListener ----
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult == null) {
			PlatformHelper.logDebug("onPurchasesUpdated: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		PlatformHelper.logDebug("onPurchasesUpdated: " + responseCode + " " + debugMessage);
		// Only OK leads to handlePurchase. Every other response code sends code 1, and
		// USER_CANCELED, ITEM_ALREADY_OWNED, DEVELOPER_ERROR and ITEM_UNAVAILABLE each have their
		// own message.
		switch (responseCode) {
		case BillingClient.BillingResponseCode.OK:
			// An OK result whose purchases are all pending sends nothing to Lua, because
			// handlePurchase reports only PURCHASED items.
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			}
			break;
		case BillingClient.BillingResponseCode.USER_CANCELED:
			PlatformHelper.logDebug("onPurchasesUpdated: User canceled the purchase");
			sendResult(CODE_ERROR, "onPurchasesUpdated: User canceled the purchase");
			break;
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			PlatformHelper.logError("onPurchasesUpdated: The user already owns this item");
			sendResult(CODE_ERROR, "onPurchasesUpdated: The user already owns this item");
			break;
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			PlatformHelper.logError("onPurchasesUpdated: Developer error");
			sendResult(CODE_ERROR, "onPurchasesUpdated: Developer error");
			break;
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			PlatformHelper.logError("onPurchasesUpdated: Item unavailable");
			sendResult(CODE_ERROR, "onPurchasesUpdated: Item unavailable");
			break;
		default:
			PlatformHelper.logError("onPurchasesUpdated: unknow error");
			sendResult(CODE_ERROR, "onPurchasesUpdated: unknow error");
			break;
		}
	}

	///////// ---- BillingClientStateListener ----
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Any non-OK setup result is reported as code 200 with empty data; the debug message goes
		// only to the log.
		int responseCode = billingResult.getResponseCode();
		PlatformHelper.logDebug("onBillingSetupFinished: " + responseCode + ' ' + billingResult.getDebugMessage());
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			sendResult(CODE_CONNECTED, "");// 通知client已连接
		} else {
			sendResult(CODE_DISCONNECTED, ""); // 通知client连接失败
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		PlatformHelper.logDebug("onBillingServiceDisconnected");
		sendResult(CODE_DISCONNECTED, ""); // 通知client连接失败
	}

	///////// ---- SkuDetailsResponseListener ----
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if (billingResult == null) {
			PlatformHelper.logDebug("onSkuDetailsResponse: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		PlatformHelper.logDebug("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
		switch (responseCode) {
		case BillingClient.BillingResponseCode.OK:
			// The map is cleared only on OK, so a failed query keeps the earlier details. An OK
			// response with a null list leaves the map empty.
			skuDetailsMap.clear();
			if (skuDetailsList != null) {
				for (SkuDetails details : skuDetailsList) {
					skuDetailsMap.put(details.getSku(), details);
				}
			}
			PlatformHelper.logDebug("onSkuDetailsResponse: SkuDetails count:" + skuDetailsMap.size());
			break;
		// Failed detail queries are only logged; Lua is not told about them.
		default:
			break;
		}
	}

	///////// ----- Implementation -----
	public final boolean isBillingReady() {
		return billingClient.isReady();
	}

	public final void handlePurchase(Purchase purchase) {
		// Pending or other states are ignored here. Such a purchase is handled when it comes back
		// PURCHASED from a later update or from _queryPurchases.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			String token = purchase.getPurchaseToken();
			boolean exist = false;
			for (Purchase p : purchases) {
				if (p.getPurchaseToken().equals(token)) {
					exist = true;
					break;
				}
			}

			// A duplicate token is stored once, but the result is still sent every time, so Lua
			// can receive the same glPurchaseToken more than once.
			if (!exist) {
				purchases.add(purchase);
			}

			sendPurchaseResult(CODE_SUCCESS, purchase); // 发送购买结果
		}
	}

	/**
	 * Sends {"code":0,"glPurchaseToken":…,"glOrderId":…,"signedData":…,"signature":…} plus
	 * playerId and orderId when present. signedData is the purchase JSON, and signature is Google
	 * Play's signature over it.
	 */
	public final void sendPurchaseResult(int code, Purchase purchase) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("code", code);//状态
			jo.put("glPurchaseToken", purchase.getPurchaseToken());//购买token
			jo.put("glOrderId", purchase.getOrderId());//订单id
			jo.put("signedData", purchase.getOriginalJson());//签名数据
			jo.put("signature", purchase.getSignature());//签名

			AccountIdentifiers ids = purchase.getAccountIdentifiers();
			// playerId and orderId are added only when the Purchase carries account identifiers,
			// which hold the ids given in _payByGoogle.
			if (ids != null) {
				jo.put("playerId", ids.getObfuscatedAccountId());//玩家id
				jo.put("orderId", ids.getObfuscatedProfileId());//订单id
			}

			PlatformHelper.callUnityLua("OnGooglePayResult", jo.toString());
		} catch (JSONException e) {
			PlatformHelper.logError(e.getMessage());
		}
	}

	/**
	 * Uses the same Lua callback as purchase results. Lua tells the two kinds apart by the code
	 * and by the "data" key.
	 */
	public final void sendResult(int code, String msg) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("code", code);
			jo.put("data", msg);
			PlatformHelper.callUnityLua("OnGooglePayResult", jo.toString());
		} catch (JSONException e) {
			PlatformHelper.logError(e.getMessage());
		}
	}
}
