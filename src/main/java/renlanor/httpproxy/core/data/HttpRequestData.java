/*
 * Holds the parts of an incoming servlet request that is to be proxied. from reads the body,
 * uppercases the method, and base64-decodes the target URL from the originUrl parameter. It also
 * decodes the optional additionalInfo parameter and parses it into comma-separated key:value
 * pairs. Each header name is kept with a single value.
 */
package renlanor.httpproxy.core.data;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class HttpRequestData {

	private final String method;
	private final String targetUrl;
	private final Map<String ,String> headers;
	private final byte[] body;
	private final Map<String, String> additionalInfo;

	public static HttpRequestData from(HttpServletRequest req) throws IOException {

		// the body is read first: reading the parameters would consume a form body
		byte[] requestBody = IOUtils.toByteArray(req.getInputStream());
		Base64 base64 = new Base64();
		String method = req.getMethod().toUpperCase();
		// originUrl is required, because a missing parameter makes getBytes throw a
		// NullPointerException. The decoded bytes become a String in the platform default charset.
		String targetUrl = new String(base64.decode(req.getParameter("originUrl").getBytes()));
		Map<String, String> additionalInfo = new HashMap<>();

		// decode base64
		String encodedAdditionalInfoStr = req.getParameter("additionalInfo");
		if(encodedAdditionalInfoStr != null) {
			// decode
			String additionalInfoStr = new String(base64.decode(encodedAdditionalInfoStr.getBytes()));

			// split key/value
			String[] splitAdditionalInfoStr = additionalInfoStr.split(",");

			// Empty pieces come from doubled or leading commas. For example, "a:1,,b:2" splits
			// into "a:1", "" and "b:2", and the check skips the empty one.
			for(String keyValueStr : splitAdditionalInfoStr) {
				if(!keyValueStr.equals("")) {
					String[] keyValuePair = keyValueStr.split(":");
					// When a key repeats, the later pair overwrites the earlier one.
					additionalInfo.put(keyValuePair[0], keyValuePair[1]);
				}
			}
		}

		Map<String, String> requestHeaders = new HashMap<String, String>();
		Enumeration<String> iter = req.getHeaderNames();
		while(iter.hasMoreElements()) {
			String headerName = iter.nextElement();
			// getHeader gives only the first value of a repeated header, so any further values are
			// dropped.
			requestHeaders.put(headerName, req.getHeader(headerName));
		}

		return new HttpRequestData(method, targetUrl, requestHeaders, requestBody, additionalInfo);
	}

	@ConstructorProperties({ "method","targetUrl","headers","body", "additionalInfo"})
	public HttpRequestData(String method, String targetUrl, Map<String, String> headers, byte[] body, Map<String, String> additionalInfo) {
		this.method = method;
		this.targetUrl = targetUrl;
		this.headers = headers;
		this.body = body;
		this.additionalInfo = additionalInfo;
	}

	public String getMethod() {
		return method;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public Map<String, String> getAdditionalInfo() {
		return additionalInfo;
	}
}
