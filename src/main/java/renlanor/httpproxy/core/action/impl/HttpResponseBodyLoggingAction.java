/*
 * Writes the body of every proxied response to the log as text. check returns true for any
 * response, so action runs for all of them.
 */
package renlanor.httpproxy.core.action.impl;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renlanor.httpproxy.core.action.HttpProxyResponseAction;
import renlanor.httpproxy.core.data.HttpResponseData;

public class HttpResponseBodyLoggingAction implements HttpProxyResponseAction {

	private static final Logger log = LoggerFactory.getLogger(HttpResponseBodyLoggingAction.class);

	@Inject
	SqlSession sqlSession;

	@Override
	public boolean check(HttpResponseData responseData) {
		return true;
	}

	@Override
	public void action(HttpResponseData responseData) throws Exception {

		// The body is decoded as UTF-8, and an empty body logs an empty line.
		log.info(IOUtils.toString(responseData.getBody(), "utf-8"));
	}
}
