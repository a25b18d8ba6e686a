/*
 * Maps /httpproxy.do, the path HttpProxyUtil builds into proxy URLs, to the injected service,
 * which writes the whole reply itself.
 */
package renlanor.httpproxy.web;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HttpProxyController {
	@Inject
	private HttpProxyService httpProxyService;

	@RequestMapping("/httpproxy.do")
	public void proxy(HttpServletRequest req, HttpServletResponse res) throws Exception {
		httpProxyService.proxyAction(req, res);
	}
}
