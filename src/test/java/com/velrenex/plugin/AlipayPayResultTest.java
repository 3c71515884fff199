/*
 * Checks parsing with result last, with result before memo, and with null input.
 */
package com.velrenex.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPayResultTest {

    @Test
    public void fieldsAreReadWhateverTheirOrderAndBraces() throws Exception {
        String json = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"},\"sign\":\"s\"}";
        // Here result comes last and no "};" follows it, so the last brace ends it and the JSON's
        // own braces survive.
        AlipayPayResult last = new AlipayPayResult("resultStatus={9000};memo={处理成功};result={" + json + "}");
        // Here result is in the middle, and the "};" before memo ends it, since the JSON holds no
        // "};".
        AlipayPayResult middle = new AlipayPayResult("resultStatus={8000};result={" + json + "};memo={}");
        assertEquals("9000 " + json, last.getResultStatus() + " " + last.getResult());
        assertEquals("处理成功", last.toJson().getString("memo"));
        assertEquals("8000 " + json, middle.getResultStatus() + " " + middle.getResult());
        assertEquals("", new AlipayPayResult(null).getResultStatus());
    }
}
