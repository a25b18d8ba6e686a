/*
 * Writes the body of every proxied request to the log as text. check returns true for any request,
 * so action runs for all of them.
 */
package renlanor.httpproxy.core.action.impl;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renlanor.httpproxy.core.action.HttpProxyRequestAction;
import renlanor.httpproxy.core.data.HttpRequestData;

public class HttpRequestBodyLoggingAction implements HttpProxyRequestAction {

	private static final Logger log = LoggerFactory.getLogger(HttpRequestBodyLoggingAction.class);

	@Inject
	SqlSession sqlSession;

	@Override
	public boolean check(HttpRequestData requestData) {
		return true;
	}

	@Override
	public void action(HttpRequestData requestData) throws Exception {

		// The whole byte array is decoded as UTF-8, so bytes that are not valid UTF-8 show up as
		// replacement characters.
		log.info(IOUtils.toString(requestData.getBody(), "utf-8"));
	}

}
