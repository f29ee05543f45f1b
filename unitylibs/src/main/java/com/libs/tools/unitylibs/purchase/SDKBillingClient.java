/*
 * Drives Google Play Billing for one-time in-app products and has a game server verify each
 * purchase before it is consumed. checkPurchaseReady connects lazily, then queries product details
 * for SKUS into shopItems. purchase launches the flow for a cached product.
 * purchasesUpdatedListener passes completed orders to onUiThread_buyOrderConfirm, which posts each
 * one to the verify URL on a worker thread and consumes it only if the reply contains ok.
 * queryPurchaseHistoryAsync replays past purchases through the consume-verify URL. The readiness
 * flags are shared between callers and the library callbacks.
 */
package com.libs.tools.unitylibs.purchase;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.appsflyer.AFInAppEventType;
import com.libs.tools.unitylibs.af.AFSDK;
import com.libs.tools.unitylibs.base.LogMgr;
import com.libs.tools.unitylibs.fb.FBSDK;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKBillingClient {
    public final Activity activity;
    private final String TAG = "Unity";
    IPurchaseSDK iSdk;
    /**
     * Holds product details keyed by product id and filled by initItemData. purchase and getPrice
     * can only find SKUs that came back from the details query.
     */
    Map<String, ProductDetails > shopItems = new HashMap<>();
    /**
     * Set true in onBillingSetupFinished and false on disconnect. While it is false,
     * checkPurchaseReady tries to reconnect.
     */
    private boolean isLinkOk;
    /**
     * isSKUSetted is set once by skuInit, so the details query starts only once even across
     * reconnects. isSKUSynced is set when details arrive, and isSKUSyncing while the query runs.
     */
    boolean isSKUSetted;
    boolean isSKUSynced;
    boolean isSKUSyncing;

    /**
     * Builds the client but does not connect; the first checkPurchaseReady call starts the
     * connection. purchasesUpdatedListener is a field initializer, which runs before this body, so
     * it is already non-null when passed to the builder.
     */
    public SDKBillingClient(Activity activity,IPurchaseSDK iSdk)
    {
        this.activity = activity;
        this.iSdk =iSdk;
        isLinkOk = false;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
    }


    /**
     * Lists the product ids to query. It must be assigned before the connection completes, because
     * skuQuery iterates it directly.
     */
    public String[] SKUS;
    private String[] getSkus()
    {
        return SKUS;
    }

    /**
     * Called by the billing library after a purchase flow. On OK, a copy of the order list is
     * handed to the UI thread for confirmation; OK with a null or empty list does nothing.
     * USER_CANCELED goes to iSdk.cancelBuy, and any other code is passed to iSdk.buyError.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (isResultOK(billingResult)) {
                if (purchases == null || purchases.isEmpty()) {
                    return;
                }
                final List<Purchase> fCopyPurchases = new ArrayList<>(purchases);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUiThread_buyOrderConfirm(fCopyPurchases);
                    }
                });

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                iSdk.cancelBuy();
            } else {
                // Handle any other error codes.
                iSdk.buyError(billingResult.getResponseCode());
            }
        }
    };

    /**
     * Returns the first product id of the order. It returns an empty string when the list is null
     * or empty or its first entry is null, and callers treat the empty string as "no SKU".
     */
    private String getPurchaseSKU(Purchase purchase) {



        LogMgr.log(TAG, purchase.toString());
        if (purchase != null) {
            if (purchase.getProducts() != null) {
                if (purchase.getProducts().size() > 0) {

                    String sku=purchase.getProducts().get(0);
                    if (sku == null) {
                        return "";
                    }else {
                        return sku;
                    }
                }

            }
        }
        return "";
    }

    /**
     * Runs the verify request on a new thread because it does blocking network I/O. Any reply
     * without ok fails with code -1, including the empty string requestHttp returns on error; it
     * is the only failure the listener hears for the request. Otherwise the order is consumed, and
     * the listener hears the outcome from the consume callback. A null listener, as for an order
     * that arrives before any purchase call, is told nothing.
     */
    private void confirmServer( final String orderId, final String sku, final String token, final IPurchaseResultListener listener)
    {
        //先由验证服务器确认订单,确认成功则进行消耗,否则回调支付失败
        LogMgr.log(TAG, "sku : " + sku);
        LogMgr.log(TAG, "token : " + token);
        new Thread() {
            public void run() {

                //验证服务器
                String isSuccess = requestHttp(sku,token,null);
                LogMgr.log(TAG, "confirmServer : " + isSuccess);
                if ((isSuccess == null) || (isSuccess.isEmpty()) || !isSuccess.contains("ok")) {

                    if (listener != null) {
                        listener.onFailed(-1, "onFailed");
                    }
                } else {
                    googleConsume(token,sku,orderId,listener);
                }
            }
        }.start();
    }

    /**
     * For each order, PURCHASED with a SKU goes to server verification. PENDING is only logged and
     * waits for a later update. Any other state reports failure to resultCall with the SKU.
     */
    private void onUiThread_buyOrderConfirm(List<Purchase> allPurchaseOrders) {
        LogMgr.log(TAG, "onUiThread_buyOrderConfirm: 订单数量 : " + allPurchaseOrders.size());

        for (Purchase purchase : allPurchaseOrders) {
            String orderID = purchase.getOrderId();
            String sku = getPurchaseSKU(purchase);
            LogMgr.log(TAG, "onUiThread_buyOrderConfirm: 订单确认> sku : " + purchase.getSkus());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (sku.length() < 1) {
                    LogMgr.log(TAG, "订单[, orderId] 没有商品SKU!忽略处理.");
                    continue;
                }

                //加入验证服务器,服务器确认后再进行消耗
                confirmServer(orderID, sku, purchase.getPurchaseToken(),resultCall);
                continue;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                LogMgr.log(TAG, "订单[" + purchase.getOrderId() + "]SKU[", "" + purchase.getSkus().size(), "] 非支付完成状态! status[", "" + purchase.getPurchaseState(), "] 等待完成..");
            } else {
                resultCall.onFailed(-1, sku);
            }
        }
    }


    /**
     * Posts package_name, sku and purchase_token as a form body to iSdk.getOrderVerifyUrl. It
     * returns the last line of a 200 response, or an empty string if anything fails.
     */
    private String requestHttp(final String sku, final String token, final IPurchaseResultListener listener){
        String globalAddr = iSdk.getOrderVerifyUrl();
        URL url;
        HttpURLConnection httpURLConnection = null;
        int responseCode = 0;
        String result = "";
        try{
            url = new URL(globalAddr);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            //设置连接超时时间，单位毫秒
            httpURLConnection.setConnectTimeout(5000);
            //设置从主机读取数据超时，单位毫秒
            httpURLConnection.setReadTimeout(5000);
            //设置请求方法
            httpURLConnection.setRequestMethod("POST");


            String params = "package_name=" + iSdk.getPackName() + "&sku=" + sku + "&purchase_token=" + token;
            //设置参数类型是urlencoded
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置参数长度
            httpURLConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
            //是否打开输出流 true|false
            httpURLConnection.setDoOutput(true);
            //提交数据
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
            dos.writeBytes(params);
            dos.flush();
            dos.close();

            //getResponseCode()只能获取http请求的状态码,比如:200, 500
            responseCode = httpURLConnection.getResponseCode();
            // On a non-200 status, a listener, if one is passed, and the player are told first. The
            // exception thrown afterwards is caught below, so the method still returns the empty
            // result.
            if (responseCode == HttpURLConnection.HTTP_OK) // 获取响应状态: 200
            {
                // 获取响应数据,只保留最后一行
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String resMessage = "";
                System.out.println("Output from Server .... \n");
                // Only the last line is kept. For example, a reply with the lines "x" then "ok"
                // returns "ok".
                while ((resMessage = bufferedReader.readLine()) != null) {
                    result = resMessage;
                }
                httpURLConnection.disconnect();

            } else {
                if (listener != null) {
                    listener.onFailed(-1, "Network error,the payment will be processed by next time when you open this game!");
                }
                iSdk.tipMsg("Network error, payment will be processed the next time you open the game!");
                throw new RuntimeException("Failed : HTTP error code : "
                        + httpURLConnection.getResponseCode());
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends the same request as requestHttp, but to iSdk.verifyOrderConsume and without the player
     * tip. History replay passes a null listener, so an error there only leaves the result empty.
     */
    private String requestConsumeHttp(final String sku, final String token, final IPurchaseResultListener listener){
        String globalAddr = iSdk.verifyOrderConsume();
        URL url;
        HttpURLConnection httpURLConnection = null;
        int responseCode = 0;
        String result = "";
        try{
            url = new URL(globalAddr);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            //设置连接超时时间，单位毫秒
            httpURLConnection.setConnectTimeout(5000);
            //设置从主机读取数据超时，单位毫秒
            httpURLConnection.setReadTimeout(5000);
            //设置请求方法
            httpURLConnection.setRequestMethod("POST");

            String params = "package_name=" + iSdk.getPackName() + "&sku=" + sku + "&purchase_token=" + token;
            //设置参数类型是urlencoded
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置参数长度
            httpURLConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
            //是否打开输出流 true|false
            httpURLConnection.setDoOutput(true);
            //提交数据
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
            dos.writeBytes(params);
            dos.flush();
            dos.close();

            //getResponseCode()只能获取http请求的状态码,比如:200, 500
            responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) // 获取响应状态: 200
            {
                // 获取响应数据,只保留最后一行
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String resMessage = "";
                System.out.println("Output from Server .... \n");
                while ((resMessage = bufferedReader.readLine()) != null) {
                    result = resMessage;
                }
                httpURLConnection.disconnect();

            } else {
                if (listener != null) {
                    listener.onFailed(-1, "Network error,the payment will be processed by next time when you open this game!");
                }
                throw new RuntimeException("Failed : HTTP error code : "
                        + httpURLConnection.getResponseCode());
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }
    /**
     * Consumes the purchase token with Play so the product can be bought again. Only an OK result
     * calls onSuccess with orderId and sku; any other result is logged and calls onFailed with its
     * code and the sku.
     */
    private void googleConsume(final String token, final String sku, final String orderId, final IPurchaseResultListener purchaselistener) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        consumeAsync(consumeParams, new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (isResultOK(billingResult)) {
                    // Handle the success of the consume operation.
                    if(purchaselistener!=null) {
                        purchaselistener.onSuccess(orderId, sku);
                    }
                }else {
                    LogMgr.log(TAG , "billingResult.getResponseCode() : " + billingResult.getResponseCode());
                    int responseCode = billingResult.getResponseCode();
                    if(purchaselistener!=null) {
                        purchaselistener.onFailed(responseCode, sku);
                    }
                }
            }
        });
    }

    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        billingClient.consumeAsync(consumeParams,listener);
    }

    /**
     * Opens the purchase UI for one product. The returned result only says whether the flow
     * started; the outcome arrives later in purchasesUpdatedListener.
     */
    private BillingResult startBilling(ProductDetails details) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }
    /**
     * Both fields are overwritten by each purchase call. A newer purchase therefore becomes the
     * report target for any earlier order still being confirmed.
     */
    String curSKU = "";
    IPurchaseResultListener resultCall;
    /**
     * Looks the SKU up on the UI thread. A SKU missing from shopItems, such as one requested
     * before details are synced, fails at once with ITEM_NOT_OWNED.
     */
    public void purchase(final String sku, final IPurchaseResultListener resultCall) {
        curSKU = sku;
        this.resultCall = resultCall;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProductDetails skuDetail = shopItems.get(sku);
                if (skuDetail == null) {
                    LogMgr.log(TAG, "没有 sku[" + sku + "] 商品!");
                    resultCall.onFailed(BillingClient.BillingResponseCode.ITEM_NOT_OWNED,"ITEM_NOT_OWNED");
                    return;
                }
                BillingResult billResult = startBilling(skuDetail);
                isResultOK(billResult);
            }
        });


    }

    /**
     * Returns the Play-formatted price from the product's one-time offer, or defPrice if the
     * product has not been synced.
     */
    public String getPrice(String sku,String defPrice)
    {
        ProductDetails skuDetail = shopItems.get(sku);
        if (skuDetail != null) {
            return skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();


        }

        return defPrice;
    }

    /**
     * On a successful setup, marks the link up and starts the SKU query unless it already ran. A
     * non-OK setup changes nothing, so isLinkOk stays false and the next checkPurchaseReady
     * retries.
     */
    private BillingClientStateListener linkListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (isResultOK(billingResult)) {

                isLinkOk = true;
                LogMgr.log(TAG, "onBillingSetupFinished:  链接成功");

                if (!isSKUSetted) {
                    skuInit();
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            LogMgr.log(TAG, "onBillingServiceDisconnected:  链接失败");
            isLinkOk = false;
        }
    };

    /**
     * Starts the connection from a new thread. The result arrives later in linkListener, and
     * exceptions are only printed.
     */
    private void ConnectGooglePay() {
        new Thread() {
            public void run() {
                try {
                    billingClient.startConnection(linkListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private BillingClient billingClient;

    /**
     * Set by the first history query that passes the link check and not reset in this class, so
     * history is replayed at most once per instance.
     */
    boolean isQueryPurchase = false;

    /**
     * Does nothing until connected. For each history record with at least one product, the token
     * and first product id go to queryPurchaseVerifyOrder.
     */
    public void queryPurchaseHistoryAsync(){
        if (!isLinkOk){
            return;
        }

        if (isQueryPurchase){
            return;
        }
        isQueryPurchase=true;
        QueryPurchaseHistoryParams.Builder params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP);
        billingClient.queryPurchaseHistoryAsync(params.build(),new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistory) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesHistory != null) {
                    for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesHistory)
                    {

                        List<String> skus =  purchaseHistoryRecord.getProducts();
                        if (skus!=null)
                        {
                            if (skus.size()>0){
                                String token = purchaseHistoryRecord.getPurchaseToken();
                                //验证订单与消耗订单
                                queryPurchaseVerifyOrder(token,skus.get(0));
                            }
                        }
                    }
                }
            }

        } );

    }


    /**
     * On a worker thread, asks the consume-verify URL about the token. A reply containing ok
     * consumes the purchase and reports it. A reply containing invalid reaches an onFailed that
     * does nothing. An empty or other reply leaves the purchase untouched.
     */
    private void queryPurchaseVerifyOrder(final String token, final String vsku) {

        new Thread() {
            public void run() {


                // On success, this posts to the UI thread. There it sends iSdk a purchase event
                // with sku, price text, origin and orderId, calls PurchaseHistoryVerifyDone, then
                // logs Facebook and AppsFlyer purchase events.
                IPurchaseResultListener consumelistener = new IPurchaseResultListener() {
                    @Override
                    public void onSuccess(String orderId, final String sku) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> map = new HashMap<>();
                                map.put("sku", sku);
                                map.put("price", iSdk.getSkuNum(sku));
                                map.put("origin", "onPurchaseHistoryResponse");
                                // orderId is the empty string passed to googleConsume by this
                                // method.
                                map.put("orderId", orderId);
                                iSdk.onEvent("purchase", map);
                                iSdk.PurchaseHistoryVerifyDone(sku);

                                Bundle bundle = new Bundle();
                                bundle.putString(FBSDK.EVENT_PARAM_CURRENCY, "USD");
                                // getSkuNum must return an integer string. For example, "5"
                                // gives a revenue of 5, sent as fb_content and as the AppsFlyer
                                // revenue; a non-number throws the parse error on the UI thread.
                                int revenue = Integer.parseInt(iSdk.getSkuNum(sku));
                                bundle.putInt(FBSDK.EVENT_PARAM_CONTENT, revenue);
                                FBSDK.logEvent("purchase", bundle);
                                AFSDK.logEvent(revenue, sku, AFInAppEventType.PURCHASE);
                            }
                        });
                    }
                    @Override
                    public void onFailed(int overCode, String overMsg) {
                    }
                };



                String result = requestConsumeHttp(vsku,token,null);
                LogMgr.log(TAG, "queryPurchaseHistoryAsync requestHttp:" + result);
                if (result == null || result.isEmpty()) {
                    return;
                }
                if (result.contains("ok")) {
                    googleConsume(token,vsku,"",consumelistener);
                }
                else if (result.contains("invalid")) {
                    consumelistener.onFailed(-1, vsku);
                }
            }
        }.start();
    }

    /**
     * The flag is set before the query is issued, so neither linkListener nor checkPurchaseReady
     * starts a second one.
     */
    private void skuInit() {
        isSKUSetted = true;
        LogMgr.log(TAG, "skuInit:  初始化SKU");
        skuQuery();
    }



    /**
     * Builds one INAPP product entry per id in SKUS and asks Play for their details. On OK,
     * initItemData fills shopItems; otherwise the error is logged and isSKUSynced stays false.
     */
    private void skuQuery() {
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : getSkus()) {
            QueryProductDetailsParams.Product productDetails = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(productDetails);
        }
        params.setProductList(productList);

        isSKUSyncing = true;
        billingClient.queryProductDetailsAsync(
                params.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        isSKUSyncing = false;
                        if (isResultOK(billingResult)) {
                            initItemData(productDetailsList);
                        } else {
                            LogMgr.log(TAG, "onSkuDetailsResponse: 同步商品信息失败!" + GPLog.errLog(billingResult));
                        }
                    }
                }
        );

    }

    /**
     * Stores each returned product under its id, replacing any earlier entry. The catalogue is
     * marked synced even when some requested ids were not returned.
     */
    void initItemData(List<ProductDetails> skuList) {
        for (ProductDetails details : skuList) {
            shopItems.put(details.getProductId(), details);
            LogMgr.log(TAG, "同步商品 SKU[" + details.getProductId() + "] 价格[" + details.getOneTimePurchaseOfferDetails().getFormattedPrice() + "] 价格货币["
                    + details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + "]");
        }
        isSKUSynced = true;
    }


    /**
     * Returns true only when connected and product details are synced. Otherwise it advances the
     * first missing step: it reconnects unless a connection is in progress, starts the SKU query,
     * or re-runs the query if none is running. Each call moves at most one step, so it has to be
     * called repeatedly to reach ready.
     */
    public boolean checkPurchaseReady() {
        boolean isReady = isLinkOk &&  isSKUSetted && isSKUSynced;
        if (!isReady) {
            if (!isLinkOk) {
                if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
                    LogMgr.log(TAG, "未与Google连接,重新建立与Google的连接...");
                    ConnectGooglePay();
                } else {
                    LogMgr.log(TAG, "支付未就绪,正在与Google进行连接...");
                }
            } else if (!isSKUSetted) {
                skuInit();
            } else if (!isSKUSynced) {
                if (!isSKUSyncing) {
                    skuQuery();
                } else {
                    LogMgr.log(TAG, "支付未就绪,SKU商品列表正在同步中");
                }
            }
        }
        return isReady;
    }

    public boolean isLinkOk() {
        return isLinkOk;
    }

    /**
     * Only OK counts as success. Every other code, including ITEM_ALREADY_OWNED, is treated as
     * failure by the callers.
     */
    public boolean isResultOK(BillingResult result) {
        int code = result.getResponseCode();
        return code == BillingClient.BillingResponseCode.OK;
    }
}
