/*
 * Relays a servlet request to a remote server and copies the reply back. proxyAction runs a fixed
 * pipeline: wrap the incoming request, let the configured request actions change it, send it with
 * Apache HttpClient, wrap the reply, let the response actions change that, then write status,
 * headers and body out. Both action lists come from the injected HttpProxyConfig, and each action
 * runs only when its check returns true.
 */
package renlanor.httpproxy.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import renlanor.httpproxy.core.action.HttpProxyRequestAction;
import renlanor.httpproxy.core.action.HttpProxyResponseAction;
import renlanor.httpproxy.core.data.HttpProxyConfig;
import renlanor.httpproxy.core.data.HttpRequestData;
import renlanor.httpproxy.core.data.HttpResponseData;

@Service
@Lazy
@Transactional
public class HttpProxyServiceImpl implements HttpProxyService {
	@Inject
	private HttpProxyConfig proxyConfig;

	@Override
	public void proxyAction(HttpServletRequest req, HttpServletResponse res) throws Exception {
		HttpRequestData requestData = HttpRequestData.from(req);
		doRequestProxyActions(requestData);
		// Request actions run before the outgoing request is built, so their changes to the
		// method, URL, headers or body reach the target.
		HttpResponse proxyResponse = requestProcess(requestData);
		HttpResponseData responseData = HttpResponseData.from(requestData, proxyResponse);
		doResponseProxyActions(responseData);
		responseProcess(responseData, res);
	}

	private void doResponseProxyActions(HttpResponseData responseData) {
		// An exception in any action skips the rest of the list but is only printed, so proxying
		// goes on with the data as changed so far.
		try {
			for (HttpProxyResponseAction action : proxyConfig.getProxyResponseActionList()) {
				if (action.check(responseData)) {
					action.action(responseData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doRequestProxyActions(HttpRequestData requestData) {
		// As with response actions, a failing action stops later ones without aborting the
		// request.
		try {
			for (HttpProxyRequestAction action : proxyConfig.getProxyRequestActionList()) {
				if (action.check(requestData)) {
					action.action(requestData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private HttpResponse requestProcess(HttpRequestData requestData) throws Exception {
		String method = requestData.getMethod();
		String targetUrl = requestData.getTargetUrl();
		Map<String, String> headers = requestData.getHeaders();
		byte[] body = requestData.getBody();
		DefaultHttpClient client = new DefaultHttpClient();

		HttpRequestBase proxyRequestBase = null;
		// The method is matched case-sensitively against four verbs; any other, such as HEAD,
		// throws before any network call.
		if (method.equals("POST")) {
			proxyRequestBase = new HttpPost(targetUrl);
		} else if (method.equals("PUT")) {
			proxyRequestBase = new HttpPut(targetUrl);
		} else if (method.equals("DELETE")) {
			proxyRequestBase = new HttpDelete(targetUrl);
		} else if (method.equals("GET")) {
			proxyRequestBase = new HttpGet(targetUrl);
		} else {
			throw new Exception("Unknown Http Method : " + method);
		}

		// length, host and transfer encoding are set anew for the target request
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String headerName = entry.getKey();
			// Lower-casing lets the skip match any capitalisation, such as Content-Length or HOST.
			String checkHeaderName = headerName.toLowerCase();
			if (checkHeaderName.equals("content-length") || checkHeaderName.equals("host")
					|| checkHeaderName.equals("transfer-encoding")) {
				continue;
			}
			proxyRequestBase.addHeader(headerName, headers.get(headerName));
		}

		proxyRequestBase.addHeader("host", new URL(targetUrl).getHost());

		// Of the four request types, only POST and PUT carry the body; it is dropped for GET and
		// DELETE.
		if (proxyRequestBase instanceof HttpEntityEnclosingRequestBase) {
			ByteArrayEntity entity = new ByteArrayEntity(body);
			((HttpEntityEnclosingRequestBase) proxyRequestBase).setEntity(entity);
		}
		return client.execute(proxyRequestBase);
	}

	private void responseProcess(HttpResponseData responseData, HttpServletResponse res)
			throws IOException {
		int statusCode = responseData.getStatusCode();
		Map<String, List<String>> headers = responseData.getHeaders();
		byte[] body = responseData.getBody();

		res.setStatus(statusCode);
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// The first value replaces any header already set and the rest are added, so two
			// Set-Cookie values are both kept; an empty value list would throw here.
			res.setHeader(header.getKey(), header.getValue().get(0));
			for (String value : header.getValue().subList(1, header.getValue().size())) {
				res.addHeader(header.getKey(), value);
			}
		}
		OutputStream os = res.getOutputStream();
		IOUtils.write(body, os);
	}
}
