/*
 * Keeps merchant settings in static fields and builds WeChat Pay parameter maps, each signed by an
 * uppercase MD5 of its sorted non-empty key=value pairs followed by the API key. initWeChatPay
 * must run before the generators, because they read these fields when called. mapToXml turns a map
 * into the request body and verifySign recomputes a signature to compare with the received one.
 */
package com.brimevia.wechatpay;

import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class WeChatPayUtil {
    private static final String TAG = "WeChatPayUtil";

    /**
     * Static, so one set of settings serves the whole process and each initWeChatPay call replaces
     * the previous one.
     */
    private static String APP_ID = "";
    private static String MCH_ID = "";
    private static String API_KEY = "";

    /**
     * 初始化支付参数
     */
    public static void initWeChatPay(String appId, String mchId, String apiKey) {
        APP_ID = appId;
        MCH_ID = mchId;
        API_KEY = apiKey;
    }

    /**
     * 生成预支付订单参数
     */
    public static Map<String, String> generatePrepayOrder(String orderId, int totalFee,
                                                          String description, String notifyUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", APP_ID);
        params.put("mch_id", MCH_ID);
        params.put("nonce_str", generateNonceStr());
        params.put("body", description);
        params.put("out_trade_no", orderId);
        params.put("total_fee", String.valueOf(totalFee));
        params.put("spbill_create_ip", "127.0.0.1");
        params.put("notify_url", notifyUrl);
        params.put("trade_type", "APP");
        // The signature is computed after every other entry is added, since entries put later
        // would not be covered; generateSign skips the "sign" key itself.
        params.put("sign", generateSign(params));

        return params;
    }

    /**
     * 生成支付参数
     */
    public static Map<String, String> generatePayParams(String prepayId) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", APP_ID);
        params.put("partnerid", MCH_ID);
        params.put("prepayid", prepayId);
        params.put("package", "Sign=WXPay");
        params.put("noncestr", generateNonceStr());
        // Timestamp in whole seconds through integer division, for example 12345678 ms becomes
        // "12345".
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("sign", generateSign(params));

        return params;
    }

    /**
     * 生成随机字符串
     */
    private static String generateNonceStr() {
        // Builds 32 characters, each picked from the 62 letters and digits by a new
        // java.util.Random.
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();

        for (int i = 0; i < 32; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }

        return sb.toString();
    }

    /**
     * 生成签名
     */
    private static String generateSign(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();

        // 按键名字典序排序
        params.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .filter(entry -> !entry.getKey().equals("sign"))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // An ampersand goes only between pairs, never before the first.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                });

        // 日志中不输出API密钥
        Log.d(TAG, "签名原串: " + stringBuilder.toString());

        stringBuilder.append("&key=").append(API_KEY);

        String signString = stringBuilder.toString();

        // 使用MD5加密
        return md5(signString).toUpperCase();
    }

    /**
     * MD5加密
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing 0x100 forces three hex digits, and substring keeps the last two, giving a
                // leading zero. Example: byte 0x0A becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "MD5加密失败", e);
            return null;
        }
    }

    /**
     * 将Map转换为XML格式
     */
    public static String mapToXml(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<xml>");

        // Elements follow the map's iteration order, which for a HashMap is unspecified, and each
        // value is wrapped in CDATA.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            xml.append("<").append(entry.getKey()).append(">")
                    .append("<![CDATA[").append(entry.getValue()).append("]]>")
                    .append("</").append(entry.getKey()).append(">");
        }

        xml.append("</xml>");
        return xml.toString();
    }

    /**
     * 验证微信支付签名
     */
    public static boolean verifySign(Map<String, String> params) {
        String sign = params.get("sign");
        // A missing or empty sign fails at once; otherwise the match is case-sensitive against the
        // uppercase hex that generateSign returns.
        if (sign == null || sign.isEmpty()) {
            return false;
        }

        String calculatedSign = generateSign(params);
        return sign.equals(calculatedSign);
    }
}
