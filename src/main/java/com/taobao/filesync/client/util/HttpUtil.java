/*
 * Blocking HTTP helpers over one shared client. Each request sets 3000 ms connection-request and
 * socket timeouts and reads the whole body into memory before finally closes the response.
 * Failures become a return value instead of an exception: null for the stream methods, and a JSON
 * string for get with params and for post. The three methods that take a params map flatten it
 * into name/value pairs the same way.
 */
package com.taobao.filesync.client.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.filesync.client.report.ReportResult;
import com.taobao.middleware.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	private static final Logger logger = LoggerUtil.getLogger();

	/**
	 * Created once and shared by every request; nothing here closes it.
	 */
	private static CloseableHttpClient httpClient = HttpClients
			.createDefault();

	/**
	 * Calls get(url) up to retryTime times back to back, with no pause, and returns the first
	 * non-null stream. With retryTime 3 and three failures that is three requests and then null;
	 * retryTime 0 or less sends nothing.
	 */
	public static InputStream get(String url, int retryTime) {
		for (int time = 1; time <= retryTime; ++time) {
			InputStream inputStream = get(url);
			if (inputStream != null) {
				return inputStream;
			}
		}
		return null;
	}

	public static InputStream get(String url) {
		CloseableHttpResponse response = null;
		try {
			logger.warn("http request >> [{}].", url);
			HttpGet httpGet = new HttpGet(url);
			// The connection-request timeout bounds the wait for a pooled connection and the
			// socket timeout bounds waits for data; no connect timeout is set.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(3000).setSocketTimeout(3000)
					.build();
			httpGet.setConfig(requestConfig);
			response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Copies the body into a byte array because closing the response in finally
				// releases the connection and its stream.
				return new ByteArrayInputStream(
						IOUtils.toByteArray(response.getEntity().getContent()));
			} else {
				logger.error(
						"",
						"http get error. url is [{}], status code is [{}].",
						url, response.getStatusLine().getStatusCode());
				return null;
			}
		} catch (Throwable t) {
			logger.error("http get exception. url is [{}]", url, t);
			return null;
		} finally {
			IOUtils.closeQuietly(response);
		}
	}

	/**
	 * Returns the body as an in-memory stream on status 200 and null otherwise. The params loop
	 * runs before the try, so a null map or a non-String list element throws to the caller.
	 */
	public static InputStream postMethod(String url, Map<String, Object> params) {
		HttpPost httpPost = new HttpPost(url);
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(3000).setSocketTimeout(3000)
				.build();
		httpPost.setConfig(requestConfig);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Null values are dropped, and a List becomes one pair per element under the same key,
			// so {ids=[a, b], ip=x} becomes ids=a, ids=b and ip=x; any other value uses toString.
			if (value != null) {
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) value;
					for (String singleValue : list) {
						postParams.add(new BasicNameValuePair(key, singleValue));
					}
				} else {
					postParams.add(new BasicNameValuePair(key, value.toString()));
				}
			}
		}

		CloseableHttpResponse response = null;
		try {
			// The pairs are sent as a URL-encoded form body.
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			logger.warn("request url >> {}, params >> {}", url, params);
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("http response error. url is [{}], response code is [{}].",
						url, response.getStatusLine().getStatusCode());
				return null;
			}
			HttpEntity entity = response.getEntity();
			return new ByteArrayInputStream(IOUtils.toByteArray(entity
					.getContent()));
		} catch (Throwable e) {
			logger.error("http unavailable. url is [{}]", url, e);
			return null;
		} finally {
			IOUtils.closeQuietly(response);
		}
	}

	/**
	 * Always returns a JSON object string. On 200 it holds success true and value, the body parsed
	 * as a JSON object; otherwise it holds success false and errorMessage. requestUrl is included
	 * once the URL has been built.
	 */
	public static String get(String url, Map<String, Object> params) {
		JSONObject result = new JSONObject();
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value != null) {
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) value;
					for (String singleValue : list) {
						getParams.add(new BasicNameValuePair(key, singleValue));
					}
				} else {
					getParams.add(new BasicNameValuePair(key, value.toString()));
				}
			}
		}

		CloseableHttpResponse response = null;
		try {
			String requestUrl = url;
			// Encodes the pairs as a form string and appends it after a question mark; with no
			// pairs the URL is used as given. For example, url /q with {a=1, b=[x, y]} gives
			// /q?a=1&b=x&b=y, with keys in map iteration order.
			if (!getParams.isEmpty()) {
				requestUrl = url + "?"
						+ EntityUtils.toString(new UrlEncodedFormEntity(
								getParams));
			}
			result.put("requestUrl", requestUrl);
			HttpGet httpGet = new HttpGet(requestUrl);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(3000).setSocketTimeout(3000)
					.build();
			httpGet.setConfig(requestConfig);
			logger.warn("request url >> {}", requestUrl);
			response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("HTTP-ERROR",
						"http response code is [{}].",
						response.getStatusLine().getStatusCode());
				result.put("success", false);
				result.put("errorMessage", "response code is ["
						+ response.getStatusLine().getStatusCode() + "]");
			} else {
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);
				logger.warn("http response body is [{}].", responseBody);
				result.put("success", true);
				// If the body fails to parse, control goes to the catch below, and the result
				// reports success false with the exception message.
				result.put("value", JSON.parseObject(responseBody));
			}
		} catch (Throwable e) {
			logger.error(
					"http get exception. url is [{}], params are [{}].", url,
					params, e);
			result.put("success", false);
			result.put("errorMessage", "system exception. errorMessage is ["
					+ e.getMessage() + "]");
		} finally {
			IOUtils.closeQuietly(response);
		}

		return result.toJSONString();
	}

	/**
	 * On status 200 returns the raw body unchanged. A non-200 status or an exception instead
	 * yields a serialized ReportResult with success false and SERVICE_UNAVAILABLE.
	 */
	public static String post(String url, Map<String, Object> params) {
		HttpPost httpPost = new HttpPost(url);
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(3000).setSocketTimeout(3000)
				.build();
		httpPost.setConfig(requestConfig);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value != null) {
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) value;
					for (String singleValue : list) {
						postParams.add(new BasicNameValuePair(key, singleValue));
					}
				} else {
					postParams.add(new BasicNameValuePair(key, value.toString()));
				}
			}
		}

		CloseableHttpResponse response = null;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			logger.warn("request url >> {}, params >> {}", url, params);
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 200) {
				ReportResult result = new ReportResult();
				result.setSuccess(false);
				result.setErrorCode(ReportStatusCode.SERVICE_UNAVAILABLE);
				result.setErrorMessage("http response code: "
						+ response.getStatusLine().getStatusCode());
				// The status code is carried only in errorMessage, for example "http response
				// code: 502".
				return JSON.toJSONString(result);
			}
			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity);
		} catch (Throwable e) {
			logger.error("SERVICE-ERROR", "service unavailable.", e);
			ReportResult result = new ReportResult();
			result.setSuccess(false);
			result.setErrorCode(ReportStatusCode.SERVICE_UNAVAILABLE);
			result.setErrorMessage(e.getMessage());
			return JSON.toJSONString(result);
		} finally {
			IOUtils.closeQuietly(response);
		}
	}
}
