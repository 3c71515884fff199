/*
 * Receives WeChat responses: Custom.wxAPI.handleIntent parses the launching intent and calls back
 * onReq or onResp on this activity, and every path ends in finish(). A successful login becomes a
 * JSON string of code, state, lang and country passed to Custom.log. A successful share logs a
 * message. A payment result goes to opResp, which reports it over the stored Cordova callback
 * Custom.callbackCon. Denied or cancelled responses log an error.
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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 微信发送请求到第三方应用时，会回调到该方法
		Custom.wxAPI.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent keeps a later getIntent() consistent with the intent just
		// handled when the activity is reused.
		setIntent(intent);
		Custom.wxAPI.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not processed; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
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
					// Reached only if building the JSONObject throws; it produces the same four
					// fields by string concatenation instead.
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
			// A share response is logged as a share failure and any other type as a login failure.
			if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
				Custom.logErr("分享失败");
			} else {
				Custom.logErr("登录失败");
			}
			break;
		}
		// Runs for every errCode, including codes with no case, so the activity always closes
		// after one response.
		finish();
	}
	
	private void opResp(BaseResp baseResp) {
		JSONObject result = new JSONObject();
		try {
			// A null errStr becomes an empty string.
			if (baseResp.errStr != null) {
				result.put("errStr", baseResp.errStr);
			} else {
				result.put("errStr", "");
			}
			
			result.put("code", baseResp.errCode);
		} catch (Exception e) {
			Log.e("Wechat pay: ", e.getMessage(), e);
			// After this error report, execution continues and the partially filled result is
			// still sent below.
			Custom.callbackCon.success("catch: " + e.getMessage());
		}
		
		PluginResult r;
		// errCode 0 gives an OK status and anything else ERROR; the payload is, for example,
		// {"errStr":"","code":0}.
		if (baseResp.errCode == BaseResp.ErrCode.ERR_OK)  
            r = new PluginResult(PluginResult.Status.OK, result.toString());  
        else  
            r = new PluginResult(PluginResult.Status.ERROR, result.toString());  
        
        
        // Keeping the callback lets the same JavaScript callback receive further results after
        // this one.
        r.setKeepCallback(true);
        Custom.callbackCon.sendPluginResult(r);
	}

	/**
	 * Sends a text message to the stored callback as an OK result that keeps the callback open.
	 */
	@SuppressWarnings("unused")
	private void log(String log) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, log);
		result.setKeepCallback(true);
		Custom.callbackCon.sendPluginResult(result);
	}
}
