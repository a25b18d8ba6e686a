/*
 * Records the SOAP response body of responses tagged with renlanorService set to ifproxy, keyed by
 * executionId. The tag and the id come from the request's additional info, which the response data
 * carries. action uses existsCheck to decide between updating the response envelope of a stored
 * row and inserting one, and it logs the body before writing.
 */
package renlanor.httpproxy.core.action.impl;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renlanor.httpproxy.core.action.HttpProxyResponseAction;
import renlanor.httpproxy.core.data.HttpProxyConfig;
import renlanor.httpproxy.core.data.HttpResponseData;

public class WebServiceResponseLoggingAction implements HttpProxyResponseAction {

	private static final Logger log = LoggerFactory.getLogger(WebServiceResponseLoggingAction.class);

	@Inject
	private SqlSession sqlSession;

	@Inject
	private HttpProxyConfig proxyConfig;

	@Override
	public boolean check(HttpResponseData responseData) {

		Map<String, String> additionalInfo = responseData.getAdditionalInfo();

		// A missing tag returns false before equals is reached, so an untagged response is
		// skipped.
		return additionalInfo.containsKey("renlanorService") && additionalInfo.get("renlanorService").equals("ifproxy");

	}

	@Override
	public void action(HttpResponseData responseData) throws Exception {

		Map<String, Object> responseInfo = new HashMap<String, Object>();

		String soapResponseBody = IOUtils.toString(responseData.getBody(), "utf-8");
		String executionId = responseData.getAdditionalInfo().get("executionId");

		responseInfo.put("soapResponseBody", soapResponseBody);
		responseInfo.put("executionId", executionId);

		// This is the same existsCheck the request action uses, so a request already stored under
		// this executionId makes the response go to the update statement instead of the insert.
		int existsResponse = sqlSession.selectOne("ifproxy.existsCheck", responseInfo);

		log.info("[response] " + executionId + ">> " + soapResponseBody);

		if (existsResponse > 0) {

			sqlSession.update("ifproxy.updateResponseSoapEnvelope", responseInfo);

		} else {

			sqlSession.insert("ifproxy.insertResponseSoapEnvelope", responseInfo);
		}
	}
}
