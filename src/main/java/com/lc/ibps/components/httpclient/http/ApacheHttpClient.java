/*
 * Sends GET requests through one shared default Apache HttpClient. It builds the query string from
 * a map and returns the body as UTF-8 text, or null.
 */
package com.lc.ibps.components.httpclient.http;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP客户端
 */
public class ApacheHttpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClient.class);

	private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

	/**
	 * GET请求，失败时返回null
	 * @param url
	 * @param params 查询参数，可为null
	 * @param headers
	 * @return 响应内容
	 */
	public static String doGet(String url, Map<String, Object> params, Header[] headers) {
		try {
			URIBuilder builder = new URIBuilder(url);
			if (null != params) {
				for (Map.Entry<String, Object> param : params.entrySet()) {
					// Each value goes through String.valueOf, so a null value is sent as the text
					// "null", and URIBuilder encodes it.
					builder.addParameter(param.getKey(), String.valueOf(param.getValue()));
				}
			}
			HttpGet get = new HttpGet(builder.build());
			get.setHeaders(headers);
			// try-with-resources closes the response, which releases its connection back to the
			// shared client.
			try (CloseableHttpResponse response = CLIENT.execute(get)) {
				// A response without an entity yields null, the same result as a failure.
				return null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			// Any failure, including a malformed URL, is logged with its message only and becomes
			// null.
			LOGGER.error("GET {} failed: {}", url, e.getMessage());
			return null;
		}
	}
}
