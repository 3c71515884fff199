/*
 * Splits a raw pay result string into its resultStatus, memo and result values, each "" when
 * absent, and offers them as a JSON object with those three keys.
 */
package com.velrenex.plugin;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付结果：resultStatus={...};memo={...};result={...}
 */
public class AlipayPayResult {

    private String resultStatus = "";
    private String result = "";
    private String memo = "";

    public AlipayPayResult(String rawResult) {
        // Null or empty input leaves all three fields as "".
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        memo = getValue(rawResult, "memo");
        result = getValue(rawResult, "result");
    }

    // 取 key={...} 的花括号内容，result 可含 JSON 花括号
    private static String getValue(String rawResult, String key) {
        String prefix = key + "={";
        int start = rawResult.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        // The first "};" after the opening ends the value. With none, the last "}" does, so a
        // trailing result={...} keeps its inner JSON braces.
        int end = rawResult.indexOf("};", start);
        if (end < 0) {
            end = rawResult.lastIndexOf("}");
        }
        // When the last brace lies before the value, as for memo in resultStatus={9000};memo={,
        // the value is "".
        return end < start ? "" : rawResult.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resultStatus", resultStatus);
            json.put("memo", memo);
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
