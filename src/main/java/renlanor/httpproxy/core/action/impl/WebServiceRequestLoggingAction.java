/*
 * Records the SOAP request body of requests tagged with renlanorService set to ifproxy through
 * MyBatis statements in the ifproxy namespace, keyed by the executionId in the request's
 * additional info. check applies the tag filter. action asks existsCheck whether that executionId
 * is already stored, logs the body, and then updates the stored row or inserts a new one.
 */
package renlanor.httpproxy.core.action.impl;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renlanor.httpproxy.core.action.HttpProxyRequestAction;
import renlanor.httpproxy.core.data.HttpProxyConfig;
import renlanor.httpproxy.core.data.HttpRequestData;

public class WebServiceRequestLoggingAction implements HttpProxyRequestAction {

	private static final Logger log = LoggerFactory.getLogger(WebServiceRequestLoggingAction.class);

	@Inject
	private SqlSession sqlSession;

	@Inject
	private HttpProxyConfig proxyConfig;

	@Override
	public boolean check(HttpRequestData requestData) {

		Map<String, String> additionalInfo = requestData.getAdditionalInfo();

		// containsKey runs first, so a request without the tag yields false rather than calling
		// equals on null.
		return additionalInfo.containsKey("renlanorService") && additionalInfo.get("renlanorService").equals("ifproxy");
	}

	@Override
	public void action(HttpRequestData requestData) throws Exception {

		Map<String, Object> requestInfo = new HashMap<String, Object>();

		String soapRequestBody = IOUtils.toString(requestData.getBody(), "utf-8");
		String executionId = requestData.getAdditionalInfo().get("executionId");

		requestInfo.put("soapRequestBody", soapRequestBody);
		requestInfo.put("executionId", executionId);

		// existsCheck receives the same map as the later write, so it can read executionId from
		// it. A result above zero selects the update, and zero selects the insert.
		int existsRequest = sqlSession.selectOne("ifproxy.existsCheck", requestInfo);

		log.info("[request] " + executionId + ">> " + soapRequestBody);

		if (existsRequest > 0) {

			sqlSession.update("ifproxy.updateRequestSoapEnvelope", requestInfo);

		} else {

			sqlSession.insert("ifproxy.insertRequestSoapEnvelope", requestInfo);
		}
	}

}
