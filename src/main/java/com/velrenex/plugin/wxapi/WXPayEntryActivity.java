/*
 * Handles WeChat payment and other responses in the same way as the entry activity:
 * Custom.wxAPI.handleIntent decodes the intent and dispatches to onReq or onResp here, and the
 * activity always finishes afterwards. Login success is logged as JSON built from the SendAuth
 * response. Share success is logged. Payment responses, successful or not, are sent by opResp to
 * Custom.callbackCon as a kept-alive Cordova result. Other denied or cancelled requests log a
 * failure text.
 */
package com.velrenex.plugin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velrenex.plugin.Custom;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 微信发送请求到第三方应用时，会回调到该方法
		Custom.wxAPI.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Updating the activity's intent means anything reading getIntent() later sees this new
		// delivery rather than the first one.
		setIntent(intent);
		Custom.wxAPI.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// No request type is handled; receiving any request simply closes the activity.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// 支付结果无论成败都交给 opResp
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			opResp(resp);
			finish();
			return;
		}
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				// 微信登录成功
				SendAuth.Resp re = (SendAuth.Resp) resp;
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", re.code);
					jsonObject.put("state", re.state);
					jsonObject.put("lang", re.lang);
					jsonObject.put("country", re.country);

					Custom.log(jsonObject.toString());
				} catch (Exception e) {
					// Fallback used when JSONObject.put throws, writing the same keys as a
					// hand-built string.
					Custom.log("{\"code\":\"" + re.code + "\", \"state\":\"" + re.state + "\", \"lang\":\"" + re.lang + "\", \"country\":\"" + re.country + "\"}");
				}
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				Custom.log("微信分享成功");
				finish();
				break;
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				opResp(resp);
				break;
			}
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// A share response logs a share failure; every other type is logged as a login failure.
			if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
				Custom.logErr("分享失败");
			} else {
				Custom.logErr("登录失败");
			}
			break;
		}
		// Always reached, even for error codes without a case, so one response closes the
		// activity.
		finish();
	}
	
	private void opResp(BaseResp baseResp) {
		JSONObject result = new JSONObject();
		try {
			// A null errStr is stored as "".
			if (baseResp.errStr != null) {
				result.put("errStr", baseResp.errStr);
			} else {
				result.put("errStr", "");
			}
			
			result.put("code", baseResp.errCode);
		} catch (Exception e) {
			Log.e("Wechat pay: ", e.getMessage(), e);
			// The failure is reported as a success message, and the result built so far is still
			// sent afterwards.
			Custom.callbackCon.success("catch: " + e.getMessage());
		}
		
		PluginResult r;
		// Status follows errCode: 0 is OK, any other value is ERROR, with the JSON carrying errStr
		// and code either way.
		if (baseResp.errCode == BaseResp.ErrCode.ERR_OK)  
            r = new PluginResult(PluginResult.Status.OK, result.toString());  
        else  
            r = new PluginResult(PluginResult.Status.ERROR, result.toString());  
        
        
        // The callback stays registered so later plugin results can still reach it.
        r.setKeepCallback(true);
        Custom.callbackCon.sendPluginResult(r);
	}

	/**
	 * Sends the given text to Custom.callbackCon as an OK result without closing the callback.
	 */
	@SuppressWarnings("unused")
	private void log(String log) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, log);
		result.setKeepCallback(true);
		Custom.callbackCon.sendPluginResult(result);
	}
}
