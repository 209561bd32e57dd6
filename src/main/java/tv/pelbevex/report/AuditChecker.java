/*
 * Asks a content-audit service whether a media item has passed review. The constructor reads the
 * service base address from the login SDK once; checkQuery then POSTs the app id, media id and
 * type as a UTF-8 form to that address plus /audit/query, keeps the raw reply for getCheckResult,
 * and parses it into a yes or no. Every failure along the way, from an empty address to a non-200
 * reply or unparsable JSON, yields false rather than an exception.
 */
package tv.pelbevex.report;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pelbevex.ottlogin.loginSDK;

/***
 * 请求内容审核状态
 */
public class AuditChecker {
	// 审核状态返回结果
	private String checkResult;
	// 审核接口地址
	private String checkAddress;
	private String resultMessage = "";

	public AuditChecker() {
		StringBuffer str = new StringBuffer();
		// The SDK writes the address into the buffer; if nothing is written, checkAddress stays
		// empty and every checkQuery returns false without touching the network.
		loginSDK.getInstance().getServerAddress("UC_CONTENT_VERIFY", str);
		checkAddress = str.toString();
		Log.i("CheckQuery", "CheckQuery: mNewCheckAddr=" + checkAddress);

	}

	/**
	 * @param appId
	 *            appId
	 * @param mediaId
	 *            内容媒体id
	 * @param mediatype
	 *            内容类型
	 */
	public boolean checkQuery(String appId, String mediaId, String mediatype) {
		Log.i("CheckQuery", "checkQueryNew: appId=" + appId + " id=" + mediaId
				+ " type=" + mediatype);
		if (TextUtils.isEmpty(checkAddress)) {
			Log.i("CheckQuery", "checkQueryNew: mNewCheckAddr isEmpty");
			return false;
		}
		// Runs the HTTP request on the calling thread and blocks until it completes or fails.
		String resultString = requestQueryResult(appId, mediaId, mediatype);
		// Stored before parsing, so getCheckResult returns the last raw reply even when the check
		// fails, or null when the request produced no body.
		checkResult = resultString;
		Log.i("CheckQuery", "checkQueryNew: resultString=" + resultString);
		if (TextUtils.isEmpty(resultString)) {
			Log.i("CheckQuery", "checkQueryNew: resultString isEmpty");
			return false;
		}
		return parseQueryResult(resultString);
	}

	private boolean parseQueryResult(String resultString) {
		Log.i("CheckQuery", "parseNewCheckQueryResult: start");
		try {
			JSONObject result = new JSONObject(resultString);
			// optInt yields 0 when status is absent, so a reply without a status field gets past
			// this step.
			int status = result.optInt("status");
			if (status != 0) {
				Log.i("CheckQuery", "parseNewCheckQueryResult: status!=0");
				return false;
			}
			String message = result.optString("message");
			if (TextUtils.isEmpty(message)) {
				Log.i("CheckQuery", "parseNewCheckQueryResult: message isEmpty");
				return false;
			}
			if (!message.equals("success")) { // 请求失败
				Log.i("CheckQuery", "parseNewCheckQueryResult: message="
						+ message);
				return false;
			}
			// A pass needs all three: top-level status 0, message exactly "success", and
			// data.status exactly "pass". For example,
			// {"status":0,"message":"success","data":{"status":"pass"}} returns true, while a data
			// status of "reject" falls through to the final false.
			JSONObject data = result.optJSONObject("data");
			if (data == null) {
				return false;
			}
			String dataStatus = data.optString("status");
			if (TextUtils.isEmpty(dataStatus)) {
				Log.i("CheckQuery", "parseNewCheckQueryResult: dataStatus isEmpty");
				return false;
			}
			if (dataStatus.equals("pass")) {// 审核通过
				Log.i("CheckQuery", "parseNewCheckQueryResult: dataStatus="
						+ dataStatus);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("CheckQuery", "parseNewCheckQueryResult: end");
		return false;
	}

	private String requestQueryResult(String appId, String mediaId,
			String mediatype) {
		String returnValue = null;
		String url = checkAddress + "/audit/query";
		Log.i("CheckQuery", "getCheckQueryNewResultByPost: url=" + url);
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", appId));
		params.add(new BasicNameValuePair("id", mediaId));
		params.add(new BasicNameValuePair("type", mediatype));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// Only a 200 reply has its body read; other codes and any caught exception leave
			// returnValue null.
			if (response.getStatusLine().getStatusCode() == 200) {
				Log.i("CheckQuery", "getCheckQueryNewResultByPost: statusCode==200");
				returnValue = EntityUtils.toString(response.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	public String getCheckResult() {
		return checkResult;
	}

}
