/*
 * What the game hands to SDKHelp.OnInit for purchases: the verify server's URLs and package name,
 * the price numbers of its SKUs, and the callbacks for cancelled or failed buys, tips, events and
 * replayed purchase history.
 */
package com.libs.tools.unitylibs.purchase;

import java.util.Map;

public interface IPurchaseSDK {
    void cancelBuy();
    void buyError(int code);
    String getOrderVerifyUrl();
    String verifyOrderConsume();
    String getPackName();
    void tipMsg(String msg);
    /**
     * The SKU's price as an integer string, such as "5".
     */
    String getSkuNum(String sku);
    void onEvent(String event, Map<String, Object> params);
    void PurchaseHistoryVerifyDone(String sku);
}
