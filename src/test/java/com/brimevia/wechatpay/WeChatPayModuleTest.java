/*
 * Tests the WeChatPay native module the way JS reaches it. setUp takes the module from the app's
 * package and attaches a Robolectric activity by resuming the React context. WeChat counts as
 * absent until installWeChat registers its package name with the shadow package manager. Each test
 * drives init, the support check, pay or activity results through mocked promises and checks
 * whether resolve or reject is called, and with which code. A successful init is what makes
 * WeChatPayUtil.generatePayParams return the configured appid and partnerid.
 */
package com.brimevia.wechatpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brimevia.BrimeviaPackage;
import com.brimevia.ReactHostStandIn;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The module that the app's own package creates, called as JS calls it. WeChat is
 * not installed unless a test installs it; no payment is made and no test reaches the network.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WeChatPayModuleTest {
    /**
     * Holds all three keys; the init test leaves out apiKey to get INVALID_CONFIG.
     */
    private static final ReadableMap CONFIG = JavaOnlyMap.of("appId", "wx1", "mchId", "mch1", "apiKey", "key1");

    private ReactHostStandIn host;
    private WeChatPayModule module;
    private Activity activity;

    @Before
    public void setUp() {
        host = new ReactHostStandIn();
        // Picks the module by its JS name from every module the package creates; get() throws if
        // none is named WeChatPay, so setUp fails before any test runs.
        module = (WeChatPayModule) new BrimeviaPackage().createNativeModules(host.reactContext).stream()
                .filter(nativeModule -> nativeModule.getName().equals("WeChatPay")).findFirst().get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming makes this activity the current one; the activity results sent later in the
        // tests name this same activity.
        host.reactContext.onHostResume(activity);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Only the package name is set, and that alone turns the module's rejections into success
        // in these tests.
        shadowOf(host.app.getPackageManager()).installPackage(weChat);
    }

    /**
     * orderData alternates keys and values for JavaOnlyMap.of; the mock is returned so the caller
     * can verify how the module settled it.
     */
    private Promise pay(Object... orderData) {
        Promise promise = mock(Promise.class);
        module.pay(JavaOnlyMap.of(orderData), promise);
        return promise;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // A signum of 1 keeps the digest positive, and %032X pads it back to 32 upper-case hex
        // digits when it starts with zero bytes.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void initRejectsAnIncompleteConfigOrAMissingWeChatApp() {
        Promise incomplete = mock(Promise.class);
        module.initWeChatPay(JavaOnlyMap.of("appId", "wx1", "mchId", "mch1"), incomplete);
        verify(incomplete).reject(eq("INVALID_CONFIG"), anyString());

        Promise notInstalled = mock(Promise.class);
        module.initWeChatPay(CONFIG, notInstalled);
        verify(notInstalled).reject(eq("WECHAT_NOT_INSTALLED"), anyString());

        // The same config that was rejected above now resolves, and the lines that follow check
        // the stored values through generatePayParams.
        installWeChat();
        Promise installed = mock(Promise.class);
        module.initWeChatPay(CONFIG, installed);
        verify(installed).resolve(anyString());
        Map<String, String> params = WeChatPayUtil.generatePayParams("prepay1");
        assertEquals("wx1", params.get("appid"));
        assertEquals("mch1", params.get("partnerid"));
    }

    @Test
    public void isWeChatPaySupportedFollowsTheWeChatApp() {
        Promise before = mock(Promise.class);
        module.isWeChatPaySupported(before);
        verify(before).resolve(false);

        installWeChat();
        Promise after = mock(Promise.class);
        module.isWeChatPaySupported(after);
        verify(after).resolve(true);
    }

    @Test
    public void payResolvesTheSimulatedResultOnTheUiThread() throws Exception {
        Promise promise = pay("orderId", "o1", "code_url", "weixin://wxpay/bizpayurl?pr=1");
        ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
        // The result arrives from another thread, so this polls at most 50 times at 100 ms, about
        // 5 s. Each pass idles the main looper so the posted UI work runs, and the loop stops once
        // the promise has any call.
        for (int waited = 0; waited < 50 && mockingDetails(promise).getInvocations().isEmpty(); waited++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        verify(promise).resolve(result.capture());
        ReadableMap map = (ReadableMap) result.getValue();
        assertEquals("o1", map.getString("orderId"));
        int code = map.getInt("resultCode");
        // The simulated outcome can be 0 or -1, so both are accepted and only the message has to
        // match the code.
        assertTrue(code == 0 || code == -1);
        assertEquals(code == 0 ? "支付成功" : "支付失败", map.getString("resultMsg"));
    }

    @Test
    public void payRejectsMissingParametersAndASecondPaymentWhilePending() {
        verify(pay("orderId", "o1")).reject(eq("INVALID_PARAMS"), anyString());
        verify(pay("code_url", "weixin://1")).reject(eq("INVALID_PARAMS"), anyString());

        // This payment stays pending and is never settled, so the next pay for another order is
        // rejected.
        pay("orderId", "o1", "code_url", "weixin://1");
        verify(pay("orderId", "o2", "code_url", "weixin://2")).reject(eq("PAY_IN_PROGRESS"), anyString());
    }

    @Test
    public void activityResultsOfRequest1001SettleThePendingPayment() {
        for (int code : new int[] {0, -2, -1}) { // success, cancel, an error
            Promise promise = pay("orderId", "o1", "code_url", "weixin://1");
            // A result carrying a different request code must leave the promise untouched.
            host.reactContext.onActivityResult(activity, 1002, code, null);
            verifyNoInteractions(promise);

            host.reactContext.onActivityResult(activity, 1001, code, null);
            // A code of -1 rejects with PAY_ERROR, while 0 and -2 resolve with that code as
            // resultCode. Each new pay in the loop is accepted only because the previous pass
            // settled its payment.
            if (code == -1) {
                verify(promise).reject(eq("PAY_ERROR"), anyString());
            } else {
                ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
                verify(promise).resolve(result.capture());
                assertEquals(code, ((ReadableMap) result.getValue()).getInt("resultCode"));
            }
        }
    }

    @Test
    public void signsSortedNonEmptyParametersWithTheApiKey() throws Exception {
        WeChatPayUtil.initWeChatPay("wx1", "mch1", "key1");
        // The empty third argument becomes an empty value, and the rule below drops it from the
        // signed string.
        Map<String, String> order = WeChatPayUtil.generatePrepayOrder("o1", 100, "", "https://example.invalid/notify");
        StringBuilder signed = new StringBuilder();
        // Rebuilds the expected signature. The TreeMap sorts the keys, empty values and sign are
        // skipped, and the pairs are joined with &. Then &key= and the API key are added and the
        // whole string is hashed with MD5. For example, {a=1, b=, c=2} becomes a=1&c=2&key=key1.
        for (Map.Entry<String, String> entry : new TreeMap<>(order).entrySet()) {
            if (!entry.getValue().isEmpty() && !entry.getKey().equals("sign")) {
                signed.append(signed.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        assertEquals(md5(signed + "&key=key1"), order.get("sign"));
        assertTrue(WeChatPayUtil.verifySign(order));

        // Works on copies so the order map stays intact; a changed signed field or a missing sign
        // must both fail.
        Map<String, String> changed = new HashMap<>(order);
        changed.put("total_fee", "1");
        assertFalse(WeChatPayUtil.verifySign(changed));
        changed = new HashMap<>(order);
        changed.remove("sign");
        assertFalse(WeChatPayUtil.verifySign(changed));
        assertTrue(WeChatPayUtil.verifySign(WeChatPayUtil.generatePayParams("prepay1")));

        Map<String, String> xml = new LinkedHashMap<>();
        xml.put("appid", "wx1");
        xml.put("body", "书");
        // The output keeps the map's insertion order and wraps each value in CDATA, and non-ASCII
        // text passes through unescaped.
        assertEquals("<xml><appid><![CDATA[wx1]]></appid><body><![CDATA[书]]></body></xml>", WeChatPayUtil.mapToXml(xml));
    }
}
