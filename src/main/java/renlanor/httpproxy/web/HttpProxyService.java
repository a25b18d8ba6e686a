/*
 * Contract for relaying one servlet request to its target and writing the reply back.
 */
package renlanor.httpproxy.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpProxyService {
	public void proxyAction(HttpServletRequest req, HttpServletResponse res) throws Exception;
}
