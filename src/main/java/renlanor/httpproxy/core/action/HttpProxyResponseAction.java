/*
 * Defines a hook on a proxied response: check reports whether it applies, and action handles it.
 */
package renlanor.httpproxy.core.action;

import renlanor.httpproxy.core.data.HttpResponseData;

public interface HttpProxyResponseAction {

	public boolean check(HttpResponseData responseData);

	public void action(HttpResponseData responseData) throws Exception;
}
