/*
 * Holds an upstream HttpClient response together with the method, target URL and additional info
 * of the request that produced it, so response actions can filter on the request's tags. from
 * collects the status code, every header value and the fully read body.
 */
package renlanor.httpproxy.core.data;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpResponseData {

	private final int statusCode;
	private final Map<String, List<String>> headers;
	private final byte[] body;
	private final String method;
	private final String targetUrl;
	private final Map<String, String> additionalInfo;

	public static HttpResponseData from(HttpRequestData requestData, HttpResponse res) throws IllegalStateException, IOException {

		int statusCode = res.getStatusLine().getStatusCode();

		Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		for(Header header : res.getAllHeaders()) {
			// Repeated header names are grouped under one key in arrival order, so two Set-Cookie
			// headers give a single list of two values. Keys keep their exact case, which means
			// "Content-Type" and "content-type" stay separate.
			responseHeaders.computeIfAbsent(header.getName(), name -> new ArrayList<String>()).add(header.getValue());
		}

		// a 204 or 304 answer has no entity
		byte[] responseBody = res.getEntity() == null ? new byte[0] : IOUtils.toByteArray(res.getEntity().getContent());
		
		String method = requestData.getMethod();
		String targetUrl = requestData.getTargetUrl();
		// The request's map object is reused and not copied, so a change made through either
		// object shows in both.
		Map<String, String> additionalInfo = requestData.getAdditionalInfo();

		return new HttpResponseData(statusCode, responseHeaders, responseBody, method, targetUrl, additionalInfo);
	}

	@ConstructorProperties({ "statusCode", "headers", "body", "method", "targetUrl", "additionalInfo" })
	public HttpResponseData(int statusCode, Map<String, List<String>> headers, byte[] body, String method, String targetUrl, Map<String, String> additionalInfo) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
		this.method = method;
		this.targetUrl = targetUrl;
		this.additionalInfo = additionalInfo;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public String getMethod() {
		return method;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public Map<String, String> getAdditionalInfo() {
		return additionalInfo;
	}
}
