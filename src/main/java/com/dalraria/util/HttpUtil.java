package com.dalraria.util;

import com.dalraria.floatingwindow.SysApplicationImpl;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

	private static String baseURL = Messages
			.getString("HttpUtil.url");

	/**
	 * @param param
	 *            参数
	 * @param response
	 *            返回结果
	 * @return 返回值是 非JSON的情况
	 */
	public static String sendHttpclientRequest(
			final Map<String, String> param, final HJResponse response) {
		// The parameters travel in the URL query string, and the POST body repeats that same URL.
		final String url = composeUrl(param);
		HandlerThreadNew.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost httpPost = new HttpPost(url);
					StringEntity se = new StringEntity(url, "UTF-8");
					se.setContentType("text/xml charset=utf-8");
					httpPost.setEntity(se);
					HttpParams httpParameters = new BasicHttpParams();

					// Only the connect timeout is set, at 10000 ms.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							10000);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpResponse httpresponse = httpclient.execute(httpPost);
					// A non-200 status is logged and handed to onError; response is left untouched.
					if (httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						HaiDLog.i("XXX"	+ httpresponse.getStatusLine().getStatusCode());
						onError(response, httpresponse.getStatusLine().toString());
					} else {

						String charset = EntityUtils.getContentCharSet(httpresponse.getEntity());
						final String content = EntityUtils.toString(httpresponse.getEntity(), charset);
						HaiDLog.i(">>>>>>" + content);
						try {
							// A JSONException here leaves response filled only up to the first
							// missing key, and goes to onError.
							JSONObject jsonObject = new JSONObject(getResult(content));
							parseJsonResult(response, jsonObject);
							// The callback runs on the main thread, where it may show a dialog.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									response.response(response);
								}
							});
						} catch (JSONException e) {
							if(SysApplicationImpl.getInstance().isDebug())
								e.printStackTrace();
							onError(response, e.toString());
						}
					}
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					if(SysApplicationImpl.getInstance().isDebug())
						e.printStackTrace();
					onError(response, e.toString());
				}

			}

		});
		// Always returns an empty string, so parsed results reach the caller only through
		// response.
		return "";
	};

	/**
	 * Hands a failed request's error to response.onError on the main thread, as answers go to
	 * response.response.
	 */
	private static void onError(final HJResponse response, final String errRes) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				response.onError(errRes);
			}
		});
	}

	/**
	 * Removes line breaks and tabs; spaces stay, as JSON string values may hold them.
	 */
	public static String getResult(String content) {
		String str;
		String dest = "";
		String dest1 = "";
		Pattern p = Pattern.compile("[\\n]*");
		Matcher m = p.matcher(content);
		dest = m.replaceAll("");
		str = dest.replaceAll("\r", "");
		dest1 = str.replaceAll("\t", "");
		HaiDLog.i(">>>>>" + dest1);
		return dest1;
	}

	/**
	 * 解析结果数据
	 * 
	 * @param response
	 *            结果类
	 * @param object
	 *            要解析的json对象
	 */
	public static void parseJsonResult(HJResponse response, JSONObject object)
			throws JSONException {
		// Requires head.result, head.errorCode, head.errorMessage, body and sign. Fields are set
		// in this order until one is missing.
		response.setHead(object.getJSONObject("head"));
		response.setResult(object.getJSONObject("head").getString("result"));
		response.setErrorCode(object.getJSONObject("head").getString(
				"errorCode"));
		response.setErrorMessage(object.getJSONObject("head").getString(
				"errorMessage"));
		response.setBody(object.getJSONObject("body"));
		response.setSign(object.getString("sign"));

		if (!response.getResult().equals("success")) {
			HaiDLog.i(response.getErrorMessage());
		}
	}

	/**
	 * 拼接URL和参数
	 * 
	 * @return
	 */
	public static String composeUrl(Map<String, String> param) {
		// Keys are appended in the map's iteration order and values are URL-encoded. For example,
		// {a=1, b=x y} gives baseURL?a=1&b=x%20y, provided baseURL holds no '&'.
		StringBuilder tempurl = new StringBuilder(baseURL);
		Set<String> keys = param.keySet();
		Iterator<String> iter = keys.iterator();
		String temp = "";
		while (iter.hasNext()) {
			temp = iter.next();
			tempurl.append("&" + temp + "=" + Uri.encode(param.get(temp)));
			HaiDLog.i(temp + "=" + param.get(temp));
		}
		String url = tempurl.toString().replaceFirst("&", "?");
		HaiDLog.i("url=" + url);
		return url;
	}

}
