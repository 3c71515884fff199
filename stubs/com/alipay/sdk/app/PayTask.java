/*
 * Stand-in for Alipay's payment service, which no test may reach. It lies on the test class path
 * only, ahead of the real Alipay SDK that the app is built with, and answers in Alipay's result
 * format: unpaid (6001, the payment was left) unless a test sets resultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
