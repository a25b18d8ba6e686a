/*
 * Defines a hook on a proxied request: check reports whether it applies, and action handles it.
 */
package renlanor.httpproxy.core.action;

import renlanor.httpproxy.core.data.HttpRequestData;

public interface HttpProxyRequestAction {

	public boolean check(HttpRequestData requestData);
	
	public void action(HttpRequestData requestData) throws Exception;
}
