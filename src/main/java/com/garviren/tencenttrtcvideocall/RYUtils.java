/*
 * Posts JSON to a token service over HTTP and reads its JSON reply, to check whether an app is
 * registered and to fetch a user's signature. Both public calls send their request through post,
 * which turns any failure into null. Both then pass the reply to checked, which accepts only code
 * 0, so callers get false or an empty string rather than an exception.
 */
package com.garviren.tencenttrtcvideocall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class RYUtils {
    private static RYUtils instance;

    public static synchronized RYUtils getInstance() {
        if(instance == null) {
            instance = new RYUtils();
        }
        return instance;
    }

    // sdktoken平台验证应用是否已注册, 应答 {code:0} 表示已注册
    public Boolean checkAuth(String url, JSONObject data) {
        return checked(post(url, data));
    }

    private boolean checked(JSONObject result) {
        // Comparing with equals rather than unboxing lets a reply without a code fail the check
        // instead of throwing.
        return result != null && Integer.valueOf(0).equals(result.getInteger("code"));
    }

    // 由sdktoken平台获取userId的userSig, 没有时返回""
    public String getUserSig(String url, String userId) {
        JSONObject data = new JSONObject();
        data.put("userId",userId);
        JSONObject result = post(url, data);
        return checked(result) && result.getString("userSig") != null ? result.getString("userSig") : "";
    }

    // url 可为绝对地址, 或相对于 sdktoken.url 设置的地址
    private JSONObject post(String url, JSONObject data) {
        try {
            URL base = new URL(System.getProperty("sdktoken.url", "http://localhost:7301"));
            HttpURLConnection conn = (HttpURLConnection) new URL(base, url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(data.toJSONString().getBytes(StandardCharsets.UTF_8));
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The \A delimiter makes Scanner return the whole body as one token, and an empty body
            // makes next throw, which the catch turns into null.
            return JSON.parseObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            return null;
        }
    }
}
