/*
 * Drives SDKBillingClient with Play's side mocked and the game's verify server run on a local
 * port. setUp stubs BillingClient's builder, connection, product details, billing flow and consume
 * to answer OK at once, then calls SDKHelp.OnInit and captures the purchase listener it
 * registered, so tests feed Play's purchase updates by hand. The tests cover readiness, buying,
 * failures, an unrequested order, history replay and GPLog's code texts.
 */
package com.libs.tools.unitylibs.purchase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.appsflyer.AppsFlyerLib;
import com.libs.tools.unitylibs.HostExample;
import com.libs.tools.unitylibs.SDKHelp;
import com.libs.tools.unitylibs.af.AFSDK;
import com.libs.tools.unitylibs.fb.FBSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Play's answers come from a Mockito BillingClient; the game's verify server is a local HTTP
 * stand-in that answers ok only for the tokens in okTokens.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKBillingClientTest {
    private final BillingClient client = mock(BillingClient.class);
    private final IPurchaseSDK game = mock(IPurchaseSDK.class);
    private final IPurchaseResultListener result = mock(IPurchaseResultListener.class);
    /**
     * The server's handler threads add to this list while the test reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /**
     * A mutable copy, so a test can clear it to make the server answer invalid for every order.
     */
    private final List<String> okTokens = new ArrayList<>(Collections.singletonList("token-1"));
    private MockedStatic<BillingClient> billing;
    private HttpServer server;
    private Activity activity;
    private SDKBillingClient sdk;
    private PurchasesUpdatedListener updates;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.prepareHost();
        // Port 0 lets the system pick a free port; the URLs below are built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as path, "?" and body, such as
            // "/verify?package_name=com.game&sku=coins_100&purchase_token=token-1".
            String post = exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            posts.add(post);
            // The reply's second line is ok when the request ends with a listed token, otherwise
            // invalid; the first line is always "checked".
            byte[] body = ("checked\n" + (okTokens.stream().anyMatch(post::endsWith) ? "ok" : "invalid")).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        when(game.getOrderVerifyUrl()).thenReturn(url + "/verify");
        when(game.verifyOrderConsume()).thenReturn(url + "/consume");
        when(game.getPackName()).thenReturn("com.game");
        when(game.getSkuNum(anyString())).thenReturn("5");

        billing = mockStatic(BillingClient.class);
        // RETURNS_SELF makes every builder setter return the builder, so any chain of setters ends
        // at build, which returns the mocked client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        // Setup is answered synchronously on the calling thread with OK, so a connection completes
        // inside startConnection.
        doAnswer(call -> {
            call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(answer(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).startConnection(any());
        answerDetails(BillingClient.BillingResponseCode.OK);
        when(client.launchBillingFlow(any(), any())).thenReturn(answer(BillingClient.BillingResponseCode.OK));
        doAnswer(call -> {
            // consumeAsync reports OK at once, letting a verified order reach its success answer.
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(answer(BillingClient.BillingResponseCode.OK), "token");
            return null;
        }).when(client).consumeAsync(any(), any());

        // OnInit comes after the stubs because it builds the client through newBuilder;
        // setListener on the builder is how the library's purchase listener is captured.
        SDKHelp.OnInit(activity, game);
        sdk = SDKHelp.sdkBillingClient;
        sdk.SKUS = new String[] {"coins_100"};
        ArgumentCaptor<PurchasesUpdatedListener> listener = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        verify(builder).setListener(listener.capture());
        updates = listener.getValue();
    }

    @After
    public void tearDown() {
        billing.close();
        server.stop(0);
    }

    private static BillingResult answer(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    /** Play's product details answer, built from Play's JSON by the billing library's own constructor. */
    private void answerDetails(int code) throws Exception {
        // ProductDetails has no public constructor, so its private JSON one is opened by
        // reflection. Its formattedPrice "$0.99" is what getPrice returns; 990000 micros is 0.99
        // of a currency unit.
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        ProductDetails details = fromJson.newInstance("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
                + "\"description\":\"\",\"skuDetailsToken\":\"details-token\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\",\"offerIdToken\":\"offer-token\"}}");
        doAnswer(call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(answer(code), Arrays.asList(details));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    /**
     * In the billing library's JSON, purchaseState 0 reads as purchased and 4 as pending; orderId,
     * SKU and token are fixed.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\",\"purchaseState\":" + state + "}", "sig");
    }

    /** Runs the main looper until the verification passes or 5 s have gone. */
    private static void eventually(Runnable verification) throws Exception {
        // Up to 51 tries 100 ms apart, about 5 s, each after running the main looper; the last
        // AssertionError is rethrown.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                verification.run();
                return;
            } catch (AssertionError e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void purchaseIsVerifiedThenConsumedThenSucceeds() throws Exception {
        assertTrue(HostExample.waitFor(sdk::checkPurchaseReady, 5000));
        // A SKU with product details returns Play's formatted price; an unknown one returns the
        // fallback argument.
        assertEquals("$0.99", sdk.getPrice("coins_100", "$9"));
        assertEquals("$9", sdk.getPrice("no_ads", "$9"));

        sdk.purchase("coins_100", result);
        verify(client).launchBillingFlow(eq(activity), any());
        // A purchased order is fed as Play's update; the test expects it verified, then onSuccess
        // with its order id and SKU.
        updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase(0)));
        verify(result, timeout(5000)).onSuccess("GPA.1", "coins_100");
        // posts holds the verify request alone, with package, SKU and token in the body.
        assertEquals(Arrays.asList("/verify?package_name=com.game&sku=coins_100&purchase_token=token-1"), posts);
    }

    @Test
    public void checkPurchaseReadyAdvancesOneStepPerCall() throws Exception {
        // Trace of the expected steps: call one sees CONNECTING and starts nothing; call two sees
        // DISCONNECTED, connects once and queries details, which fail, yet the link counts as up;
        // call three queries again, succeeds and still answers false; call four answers true with
        // no new query or connection.
        when(client.getConnectionState()).thenReturn(BillingClient.ConnectionState.CONNECTING, BillingClient.ConnectionState.DISCONNECTED);
        answerDetails(BillingClient.BillingResponseCode.ERROR);
        assertFalse(sdk.checkPurchaseReady());
        verify(client, after(300).never()).startConnection(any());

        assertFalse(sdk.checkPurchaseReady());
        verify(client, timeout(5000)).queryProductDetailsAsync(any(), any());
        assertTrue(sdk.isLinkOk());
        answerDetails(BillingClient.BillingResponseCode.OK);
        assertFalse(sdk.checkPurchaseReady());
        assertTrue(sdk.checkPurchaseReady());
        verify(client).startConnection(any());
        verify(client, times(2)).queryProductDetailsAsync(any(), any());
    }

    @Test
    public void purchaseFailuresCancelAndPendingReachTheirAnswers() throws Exception {
        // no_ads has no product details, so the purchase fails at once with ITEM_NOT_OWNED and its
        // name.
        sdk.purchase("no_ads", result);
        verify(result).onFailed(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "ITEM_NOT_OWNED");
        // Updates with a null purchase list still reach the game: a cancel calls cancelBuy and an
        // error passes its code to buyError.
        updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.USER_CANCELED), null);
        verify(game).cancelBuy();
        updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.ERROR), null);
        verify(game).buyError(BillingClient.BillingResponseCode.ERROR);

        // A pending order (state 4) is not sent to the server, so posts ends with one entry; with
        // okTokens cleared the purchased one is refused, giving onFailed(-1, "onFailed") and no
        // consume.
        updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase(4)));
        okTokens.clear();
        updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase(0)));
        verify(result, timeout(5000)).onFailed(-1, "onFailed");
        assertEquals(1, posts.size());
        verify(client, never()).consumeAsync(any(), any());
        verify(result, never()).onSuccess(anyString(), anyString());
    }

    @Test
    public void anOrderThatArrivesBeforeAnyPurchaseCallIsCheckedWithoutACrash() throws Exception {
        // An order arrives with no purchase call before it; the default uncaught handler collects
        // exceptions from any thread, and the old handler is restored in finally.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            okTokens.clear();
            updates.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase(0)));
            // The library's log line under the Unity tag shows the server's answer was read.
            eventually(() -> assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("confirmServer : invalid"))));
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void historyReplayReportsOnlyTheOrdersTheServerConfirms() throws Exception {
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> af = mockStatic(AppsFlyerLib.class)) {
            af.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            FBSDK.onInit(activity);
            AFSDK.init("dev-key", activity, true);
            // Play's history holds two records; the server confirms only token-1, so only
            // coins_100 should be reported.
            doAnswer(call -> {
                call.<PurchaseHistoryResponseListener>getArgument(1).onPurchaseHistoryResponse(answer(BillingClient.BillingResponseCode.OK), Arrays.asList(
                        new PurchaseHistoryRecord("{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}", "sig"),
                        new PurchaseHistoryRecord("{\"productId\":\"no_ads\",\"purchaseToken\":\"token-2\"}", "sig")));
                return null;
            }).when(client).queryPurchaseHistoryAsync(any(com.android.billingclient.api.QueryPurchaseHistoryParams.class), any());
            // The link is not up yet, so the history query is expected not to reach Play at all.
            sdk.queryPurchaseHistoryAsync();
            verify(client, never()).queryPurchaseHistoryAsync(any(com.android.billingclient.api.QueryPurchaseHistoryParams.class), any());

            sdk.checkPurchaseReady();
            eventually(() -> assertTrue(sdk.isLinkOk()));
            sdk.queryPurchaseHistoryAsync();
            eventually(() -> verify(game).PurchaseHistoryVerifyDone("coins_100"));
            // The purchase event takes its price "5" from getSkuNum and an empty orderId, as these
            // records carry none in their JSON; AppsFlyer gets revenue 5 as a number and Facebook
            // fb_content "5".
            verify(game).onEvent(eq("purchase"), argThat((Map<String, Object> m) -> m.get("sku").equals("coins_100")
                    && m.get("price").equals("5") && m.get("orderId").equals("")));
            verify(appsFlyer).logEvent(any(), eq("af_purchase"), argThat(m -> m.get("af_revenue").equals(5)));
            assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                    .anyMatch(l -> l.msg.contains("\"_eventName\":\"purchase\"") && l.msg.contains("\"fb_content\":\"5\"")));
            // Both records are verified, but only the confirmed one is consumed and reported.
            eventually(() -> assertEquals(2, posts.size()));
            verify(client).consumeAsync(any(), any());
            verify(game, times(1)).onEvent(anyString(), any());
            verify(game, never()).PurchaseHistoryVerifyDone("no_ads");
        }
    }

    @Test
    public void gpLogNamesTheListedCodesAndFallsBackForOthers() {
        // errLog is expected to put the numeric code in brackets, then a text for it, then the
        // debug message; codes outside GPLog's list give "UNKNOW(99)" from both text lookups.
        assertEquals("rC[3] 无效订单:test", GPLog.errLog(answer(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)));
        assertEquals("User canceled", GPLog.msgOfCodeToUser(BillingClient.BillingResponseCode.USER_CANCELED));
        assertEquals("UNKNOW(99)", GPLog.msgOfCode(99));
        assertEquals("UNKNOW(99)", GPLog.msgOfCodeToUser(99));
    }
}
