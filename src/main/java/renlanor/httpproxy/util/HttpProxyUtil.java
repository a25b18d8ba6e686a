/*
 * Builds URLs that send a target address through the proxy endpoint. The target URL is
 * Base64-encoded and then URL-encoded into an originUrl query parameter. An optional map is
 * flattened to key:value, pairs and encoded the same way into additionalInfo. The shorter
 * overloads fall back to a shared static base address, which setProxyUrl replaces.
 */
package renlanor.httpproxy.util;

import java.util.Map;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;

public class HttpProxyUtil {
	static String proxyServerUrl = "http://localhost:8080";

	public static String generateProxyUrl(String proxyUrl, String targetUrl,
			Map<String, String> additionalInfo) throws EncoderException {
		Base64 base64 = new Base64();
		URLCodec urlCodec = new URLCodec();
		// getBytes uses the platform default charset, and every 3 input bytes become 4 Base64
		// characters.
		String encodedTargetUrl = new String(base64.encode(targetUrl.getBytes()));
		StringBuffer resultUrl = new StringBuffer(proxyUrl);
		resultUrl.append("/httpproxy.do?originUrl=");
		// URL-encoding is still needed because Base64 output can contain '+', '/' and '=', which
		// have meaning inside a query string.
		resultUrl.append(urlCodec.encode(encodedTargetUrl));
		// A null map leaves out the additionalInfo parameter altogether.
		if (additionalInfo != null) {
			StringBuffer additionalInfoSb = new StringBuffer();
			// Each entry ends with a comma, so {k=v} becomes "k:v,"; the entries follow the map's
			// iteration order.
			for (Map.Entry<String, String> entry : additionalInfo.entrySet()) {
				additionalInfoSb.append(entry.getKey());
				additionalInfoSb.append(":");
				additionalInfoSb.append(entry.getValue());
				additionalInfoSb.append(",");
			}
			resultUrl.append("&additionalInfo=");
			resultUrl.append(urlCodec.encode(new String(base64.encode(additionalInfoSb.toString().getBytes()))));
		}
		return resultUrl.toString();
	}

	public static String generateProxyUrl(String targetUrl, Map<String, String> additionalInfo)
			throws EncoderException {
		return generateProxyUrl(proxyServerUrl, targetUrl, additionalInfo);
	}

	public static String generateProxyUrl(String targetUrl) throws EncoderException {
		return generateProxyUrl(targetUrl, null);
	}

	/**
	 * Replaces the base used by both shorter overloads for every later call in this class loader.
	 */
	public static void setProxyUrl(String configUrl) {
		proxyServerUrl = configUrl;
	}
}
