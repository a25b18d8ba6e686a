/*
 * Holds the proxy settings that Spring injects: a base URL, plus lists of request and response
 * actions. Spring calls afterPropertiesSet after setting the properties, and that call passes the
 * base URL to HttpProxyUtil. If no URL is configured, the default localhost:8080 is used.
 */
package renlanor.httpproxy.core.data;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

import renlanor.httpproxy.core.action.HttpProxyRequestAction;
import renlanor.httpproxy.core.action.HttpProxyResponseAction;
import renlanor.httpproxy.util.HttpProxyUtil;

public class HttpProxyConfig implements InitializingBean {

	private String proxyBaseUrl = "http://localhost:8080";

	private List<HttpProxyRequestAction> proxyRequestActionList = new ArrayList<>();
	private List<HttpProxyResponseAction> proxyResponseActionList = new ArrayList<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		//set base proxy url.
		HttpProxyUtil.setProxyUrl(proxyBaseUrl);
	}

	/**
	 * This must be set before afterPropertiesSet runs, because a later change is never passed on
	 * to HttpProxyUtil.
	 */
	public void setProxyBaseUrl(String proxyBaseUrl) {
		this.proxyBaseUrl = proxyBaseUrl;
	}

	public List<HttpProxyRequestAction> getProxyRequestActionList() {
		return proxyRequestActionList;
	}

	/**
	 * The given list is stored as it is and not copied, so the getter hands back that same
	 * instance.
	 */
	public void setProxyRequestActionList(List<HttpProxyRequestAction> proxyRequestActionList) {
		this.proxyRequestActionList = proxyRequestActionList;
	}

	public List<HttpProxyResponseAction> getProxyResponseActionList() {
		return proxyResponseActionList;
	}

	public void setProxyResponseActionList(List<HttpProxyResponseAction> proxyResponseActionList) {
		this.proxyResponseActionList = proxyResponseActionList;
	}
}
