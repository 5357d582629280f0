/*
 * Exposes WeChat payment to React Native JavaScript as the native module "WeChatPay", with
 * promise-returning methods to store merchant settings, start a payment and check whether the
 * WeChat app is installed. Only one payment can be pending: pay keeps the caller's promise in
 * payPromise, and each path that finishes a payment settles that promise and then sets the field
 * back to null. Those paths are the activity-result listener, the OkHttp callbacks of the prepay
 * request and the delayed background threads. Payment outcomes reach JavaScript as maps holding
 * resultCode, resultMsg and usually orderId. The parameter maps and signatures come from
 * WeChatPayUtil, whose static settings initWeChatPay fills.
 */
package com.brimevia.wechatpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WeChatPayModule extends ReactContextBaseJavaModule {
    private static final String TAG = "WeChatPayModule";
    private static final String MODULE_NAME = "WeChatPay";

    // 支付结果错误码
    private static final int WX_PAY_SUCCESS = 0;
    /**
     * These codes are compared with the Activity resultCode in handleWeChatPayResult and written
     * into result maps: 0 means success, -1 error and -2 user cancel.
     */
    private static final int WX_PAY_ERROR = -1;
    private static final int WX_PAY_CANCEL = -2;

    /**
     * Promise of the pending payment, or null when none is running; it is read and cleared from
     * the JS bridge thread, the UI thread and OkHttp callback threads.
     */
    private Promise payPromise;
    /**
     * Created once in the constructor with 30-second connect, read and write timeouts, and shared
     * by every prepay request.
     */
    private OkHttpClient httpClient;

    // Activity结果监听器
    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Activity results are handled only when they carry request code 1001 and a payment is
            // pending; all others pass through untouched.
            if (requestCode == 1001 && payPromise != null) { // 微信支付请求码
                handleWeChatPayResult(resultCode, data);
            }
        }
    };

    public WeChatPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The listener is registered for the module's whole lifetime, so every activity result in
        // the app reaches the check above.
        reactContext.addActivityEventListener(activityEventListener);

        // 初始化HTTP客户端
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 初始化微信支付
     */
    @ReactMethod
    public void initWeChatPay(ReadableMap config, Promise promise) {
        try {
            String appId = config.getString("appId");
            String mchId = config.getString("mchId");
            String apiKey = config.getString("apiKey");

            // All three settings are required; any one missing rejects before anything is stored.
            if (appId == null || mchId == null || apiKey == null) {
                promise.reject("INVALID_CONFIG", "微信支付配置参数不完整");
                return;
            }

            // 初始化工具类
            WeChatPayUtil.initWeChatPay(appId, mchId, apiKey);

            if (!isWeChatInstalled()) {
                promise.reject("WECHAT_NOT_INSTALLED", "未安装微信应用");
                return;
            }

            promise.resolve("初始化成功");
        } catch (Exception e) {
            // Any exception while reading the config map or storing it becomes an INIT_ERROR
            // rejection carrying the exception message.
            Log.e(TAG, "初始化微信支付失败", e);
            promise.reject("INIT_ERROR", "初始化失败: " + e.getMessage());
        }
    }

    /**
     * 发起微信支付，使用服务端返回的code_url
     */
    @ReactMethod
    public void pay(ReadableMap orderData, Promise promise) {
        try {
            // A second pay call while one is pending is rejected at once and does not replace the
            // stored promise.
            if (payPromise != null) {
                promise.reject("PAY_IN_PROGRESS", "支付正在进行中");
                return;
            }

            // The promise is stored before validation; when a parameter is missing it is rejected
            // and cleared straight away, leaving the module free for the next call.
            payPromise = promise;

            // 直接从服务端响应中获取code_url
            String orderId = orderData.getString("orderId");
            String codeUrl = orderData.getString("code_url");

            if (orderId == null || codeUrl == null) {
                payPromise.reject("INVALID_PARAMS", "支付参数不完整：缺少orderId或code_url");
                payPromise = null;
                return;
            }

            Log.d(TAG, "发起微信支付，订单ID: " + orderId + ", code_url: " + codeUrl);

            // Returns as soon as background work starts; the stored promise is settled later from
            // the UI thread.
            launchWeChatPayWithCodeUrl(orderId, codeUrl);

        } catch (Exception e) {
            Log.e(TAG, "发起支付失败", e);
            if (payPromise != null) {
                payPromise.reject("PAY_ERROR", "支付失败: " + e.getMessage());
                payPromise = null;
            }
        }
    }

    /**
     * 创建预支付订单
     */
    private void createPrepayOrder(String orderId, int totalFee, String description, String notifyUrl) {
        // Builds the signed unified-order parameters, sends them as an XML POST and handles the
        // reply asynchronously. A SUCCESS result with a prepay_id continues into launchWeChatPay;
        // other outcomes reject with NETWORK_ERROR, PREPAY_ERROR or RESPONSE_ERROR and clear
        // payPromise.
        try {
            Map<String, String> orderParams = WeChatPayUtil.generatePrepayOrder(
                    orderId, totalFee, description, notifyUrl);

            // 转换为XML格式
            String xmlString = WeChatPayUtil.mapToXml(orderParams);
            Log.d(TAG, "预支付订单XML: " + xmlString);

            // 发送HTTP请求
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/xml; charset=utf-8"),
                    xmlString
            );

            Request request = new Request.Builder()
                    .url("https://api.mch.weixin.qq.com/pay/unifiedorder")
                    .post(body)
                    .build();

            // enqueue returns immediately and the callbacks below run on an OkHttp background
            // thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "请求预支付订单失败", e);
                    if (payPromise != null) {
                        payPromise.reject("NETWORK_ERROR", "网络请求失败");
                        payPromise = null;
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    Log.d(TAG, "预支付订单响应: " + responseBody);

                    try {
                        // 检查响应结果，获取prepay_id
                        if (responseBody.contains("<result_code><![CDATA[SUCCESS]]></result_code>")) {
                            String prepayId = extractPrepayId(responseBody);
                            if (prepayId != null) {
                                // 使用获取到的prepay_id调起支付
                                launchWeChatPay(prepayId);
                            } else {
                                if (payPromise != null) {
                                    payPromise.reject("PREPAY_ERROR", "获取预支付ID失败");
                                    payPromise = null;
                                }
                            }
                        } else {
                            if (payPromise != null) {
                                payPromise.reject("PREPAY_ERROR", "创建预支付订单失败");
                                payPromise = null;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理预支付订单响应失败", e);
                        if (payPromise != null) {
                            payPromise.reject("RESPONSE_ERROR", "处理响应失败");
                            payPromise = null;
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "创建预支付订单失败", e);
            if (payPromise != null) {
                payPromise.reject("CREATE_ORDER_ERROR", "创建订单失败: " + e.getMessage());
                payPromise = null;
            }
        }
    }

    /**
     * 从微信响应中提取prepay_id
     */
    private String extractPrepayId(String xmlResponse) {
        try {
            // 20 is the length of "<prepay_id><![CDATA[" (11 + 9), so startIndex lands on the
            // first character of the id. If the tag is absent, indexOf gives -1 and startIndex
            // becomes 19. Example: for "<prepay_id><![CDATA[wx1]]></prepay_id>" startIndex is 20,
            // endIndex 23 and "wx1" is returned.
            int startIndex = xmlResponse.indexOf("<prepay_id><![CDATA[") + 20;
            int endIndex = xmlResponse.indexOf("]]></prepay_id>");

            // The startIndex test rejects a missing opening tag; endIndex > startIndex rejects an
            // empty id and a closing tag found before the opening one.
            if (startIndex > 19 && endIndex > startIndex) {
                return xmlResponse.substring(startIndex, endIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "提取prepay_id失败", e);
        }
        return null;
    }

    /**
     * 调起微信支付
     */
    private void launchWeChatPay(String prepayId) {
        try {
            // 生成支付参数
            Map<String, String> payParams = WeChatPayUtil.generatePayParams(prepayId);

            // 构造调起微信的Intent（未发送）
            Intent intent = new Intent();
            intent.setAction("com.tencent.mm.action.BIZSHORTCUT");
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);

            // 模拟支付成功（用于测试）
            simulateWeChatPayment(payParams);

        } catch (Exception e) {
            Log.e(TAG, "调起微信支付失败", e);
            if (payPromise != null) {
                payPromise.reject("LAUNCH_PAY_ERROR", "调起支付失败: " + e.getMessage());
                payPromise = null;
            }
        }
    }

    /**
     * 使用服务端返回的code_url调起微信支付
     */
    private void launchWeChatPayWithCodeUrl(String orderId, String codeUrl) {
        try {
            Log.d(TAG, "调起微信支付，订单ID: " + orderId);

            // 模拟支付（用于测试）
            simulateWeChatPaymentWithCodeUrl(orderId, codeUrl);

        } catch (Exception e) {
            Log.e(TAG, "调起微信支付失败", e);
            if (payPromise != null) {
                payPromise.reject("LAUNCH_PAY_ERROR", "调起支付失败: " + e.getMessage());
                payPromise = null;
            }
        }
    }

    /**
     * 使用服务端返回的code_url模拟支付
     */
    private void simulateWeChatPaymentWithCodeUrl(String orderId, String codeUrl) {
        // The thread sleeps 3 seconds, then treats a random draw above 0.15 (about 85% of draws)
        // as success. Both outcomes resolve rather than reject, with resultCode 0 or -1 and the
        // given orderId, so callers must read resultCode.
        new Thread(() -> {
            try {
                // 模拟网络延迟和支付过程
                Thread.sleep(3000);

                // 模拟支付结果
                boolean paySuccess = Math.random() > 0.15; // 85%支付成功率

                // The promise is settled on the UI thread and payPromise is checked again there,
                // since another path may have cleared it during the delay.
                getCurrentActivity().runOnUiThread(() -> {
                    if (payPromise != null) {
                        WritableMap result = Arguments.createMap();
                        if (paySuccess) {
                            result.putInt("resultCode", WX_PAY_SUCCESS);
                            result.putString("resultMsg", "支付成功");
                            result.putString("orderId", orderId);
                            Log.d(TAG, "模拟支付成功，订单ID: " + orderId);
                        } else {
                            result.putInt("resultCode", WX_PAY_ERROR);
                            result.putString("resultMsg", "支付失败");
                            result.putString("orderId", orderId);
                            Log.d(TAG, "模拟支付失败，订单ID: " + orderId);
                        }

                        payPromise.resolve(result);
                        payPromise = null;
                    }
                });

            } catch (Exception e) {
                // An interrupted sleep or other exception still resolves, with WX_PAY_ERROR and
                // the exception message.
                getCurrentActivity().runOnUiThread(() -> {
                    if (payPromise != null) {
                        WritableMap result = Arguments.createMap();
                        result.putInt("resultCode", WX_PAY_ERROR);
                        result.putString("resultMsg", "支付异常: " + e.getMessage());
                        result.putString("orderId", orderId);
                        payPromise.resolve(result);
                        payPromise = null;
                    }
                });
            }
        }).start();
    }

    /**
     * 模拟支付（用于测试）
     */
    private void simulateWeChatPayment(Map<String, String> payParams) {
        new Thread(() -> {
            try {
                // 模拟网络延迟
                Thread.sleep(2000);

                // 模拟支付成功
                getCurrentActivity().runOnUiThread(() -> {
                    // This path always reports success, with the prepay id placed in the orderId
                    // field.
                    if (payPromise != null) {
                        WritableMap result = Arguments.createMap();
                        result.putInt("resultCode", WX_PAY_SUCCESS);
                        result.putString("resultMsg", "支付成功");
                        result.putString("orderId", payParams.get("prepayid"));
                        payPromise.resolve(result);
                        payPromise = null;
                    }
                });

            } catch (Exception e) {
                getCurrentActivity().runOnUiThread(() -> {
                    if (payPromise != null) {
                        // Unlike the code_url path, an exception here rejects the promise.
                        payPromise.reject("SIMULATE_ERROR", "模拟支付失败");
                        payPromise = null;
                    }
                });
            }
        }).start();
    }

    /**
     * 处理微信支付结果
     */
    private void handleWeChatPayResult(int resultCode, Intent data) {
        // Results that arrive when no payment is pending are dropped.
        if (payPromise == null) return;

        WritableMap result = Arguments.createMap();

        // Example: resultCode -2 resolves with the cancel message, while -1 or any other unlisted
        // value reaches default and rejects with PAY_ERROR.
        switch (resultCode) {
            case WX_PAY_SUCCESS:
                result.putInt("resultCode", WX_PAY_SUCCESS);
                result.putString("resultMsg", "支付成功");
                payPromise.resolve(result);
                break;

            case WX_PAY_CANCEL:
                result.putInt("resultCode", WX_PAY_CANCEL);
                result.putString("resultMsg", "用户取消支付");
                payPromise.resolve(result);
                break;

            default:
                payPromise.reject("PAY_ERROR", "支付失败");
                break;
        }
        // Cleared after every branch, so the module accepts a new payment once this result is
        // delivered.
        payPromise = null;
    }

    /**
     * 检查微信是否安装
     */
    private boolean isWeChatInstalled() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            // getPackageInfo throws when the package is not installed; any exception in this block
            // is reported as false.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查微信支付是否可用
     */
    @ReactMethod
    public void isWeChatPaySupported(Promise promise) {
        // Always resolves with a boolean and never rejects.
        promise.resolve(isWeChatInstalled());
    }
}
