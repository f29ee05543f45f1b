/*
 * Result of one purchase: onSuccess once the order is verified and consumed, onFailed otherwise.
 */
package com.libs.tools.unitylibs.purchase;

public interface IPurchaseResultListener {
    void onSuccess(String orderId, String sku);
    void onFailed(int code, String msg);
}
