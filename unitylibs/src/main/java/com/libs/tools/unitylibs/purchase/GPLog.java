/*
 * Turns Play Billing response codes into readable text, one form for logs and one for players.
 * errLog formats a BillingResult as the code in brackets, then the log text from msgOfCode, a
 * colon and the library's debug message. msgOfCodeToUser gives English wording for the same set of
 * codes. Both fall back to UNKNOW with the number for any code they do not list.
 */
package com.libs.tools.unitylibs.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public class GPLog {


	/**
	 * The code is read once and passed to msgOfCode, so this string always carries the Chinese log
	 * wording and never the English player text.
	 */
	public static String errLog( BillingResult billingResult ){
		int code =billingResult.getResponseCode();
		return "rC[" + code + "] "+msgOfCode(code)+":" +billingResult.getDebugMessage();
	}
	


    /**
     * This is the English counterpart of msgOfCode, meant for text shown to players. The two
     * switches list the same codes, so a code added to one needs adding to the other to keep both
     * lookups in step.
     */
    public static String msgOfCodeToUser(int code) {


        // Each case returns directly, so there is no fall-through. Codes are matched against the
        // library's BillingResponseCode constants.
        switch (code) {

            // 成功
            case BillingClient.BillingResponseCode.OK:
                return "OK";

            // 网络超时
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "Service timeout";

            // 不支持的功能
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "Feature not supported";


            // 已购买的商品
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Item already owned";


            // 开发者错误
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Developer error";


            // GooglePlay服务出错
            case BillingClient.BillingResponseCode.ERROR:
                return "Error";


            // Google服务断开连接.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Service disconnected";


            // 暂时不可用的服务.
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service unavailable";

            // 计费服务不可用
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing unavailable";

            // 无效的商品
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Item unavailable";


            // 用户取消了本次的支付处理
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User canceled";

            // 未购买的商品
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Item not owned";
        }

        // Any code n that is not listed gives UNKNOW(n). For example, an unlisted 99 yields
        // UNKNOW(99).
        return "UNKNOW(" + code + ")";

    }

	/**
	 * 将rCode 转换为日志文字说明
	 */
	public static String msgOfCode( int code ){

		// Each case returns directly. An unlisted code reaches the fallback below, which keeps the
		// raw number in the text.
		switch (code) {
		
		// 成功
		case BillingClient.BillingResponseCode.OK:
			return "OK";

		// 网络超时
		case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			return "Google服务端响应超时";

		// 不支持的功能
		case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			return "不支持的功能";

		 
		// 已购买的商品
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			return "已购买的商品";

		
		// 开发者错误
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			return "开发者错误";
		

		// GooglePlay服务出错
		case BillingClient.BillingResponseCode.ERROR:
			return "错误";
		

		// Google服务断开连接.
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			return "Google服务端连接中断";
		

		// 暂时不可用的服务.
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			return "无效服务";

		// 计费服务不可用
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			return "无效订单";

		// 无效的商品
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			return "无效商品";
		

		// 用户取消了本次的支付处理
		case BillingClient.BillingResponseCode.USER_CANCELED:
			return "用户取消";

		// 未购买的商品
		case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
			return "未购买的商品";
		}
		
		return "UNKNOW("+code+")";
		
	}
		
}
