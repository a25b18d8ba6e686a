/*
 * Tests the proxy controller in two ways: in process through MockMvc over the Spring context, and
 * over real HTTP through a Jetty server running the web app. A JDK HttpServer on a free local port
 * is the target, and it echoes back the request so each test can check what reached it. Both
 * servers start once for the class and stop after it, while MockMvc is rebuilt before each test.
 * Proxy URLs come from HttpProxyUtil.generateProxyUrl, and the tagged calls are checked against
 * the IFPROXY_SOAP_ENVELOPE table through the injected DataSource.
 */
package renlanor.httpproxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.sun.net.httpserver.HttpServer;

import renlanor.httpproxy.util.HttpProxyUtil;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:httpproxy-context.xml")
public class HttpProxyControllerTest {
	private static HttpServer target;
	/**
	 * Ends in /service, which no context claims, so the "/" echo handler answers and reports
	 * /service in X-Target.
	 */
	private static String targetUrl;
	private static Server container;
	private static String containerUrl;

	@Inject
	private WebApplicationContext context;

	@Inject
	private DataSource dataSource;

	private MockMvc mockMvc;

	@BeforeClass
	public static void startTargetAndContainer() throws Exception {
		// answers with the method and the body it received, and its path in X-Target
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// HttpServer picks the longest matching context prefix, so "/" handles /service and
		// /service~~~, while /empty goes to its own handler.
		target.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			byte[] answer = (method + ":" + IOUtils.toString(exchange.getRequestBody(), "utf-8")).getBytes("utf-8");
			exchange.getResponseHeaders().add("X-Target", exchange.getRequestURI().getPath());
			// POST alone gets 201, so a test can tell from the status that the call arrived as
			// POST; for example, GET returns 200 with body "GET:".
			exchange.sendResponseHeaders(method.equals("POST") ? 201 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		target.createContext("/empty", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "a=1");
			exchange.getResponseHeaders().add("Set-Cookie", "b=2");
			// A length of -1 sends no body, which a 204 answer needs.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		target.start();
		// Port 0 lets the OS choose, so the real port is read back after start.
		targetUrl = "http://127.0.0.1:" + target.getAddress().getPort() + "/service";

		// the app as the servlet container runs it, from its web.xml
		container = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Runs src/main/webapp with its web.xml, so servlet mappings and filters apply, unlike the
		// MockMvc tests.
		container.setHandler(new WebAppContext("src/main/webapp", "/"));
		container.start();
		// The bound port is only known once the server has started, so it is read from the first
		// connector.
		containerUrl = "http://127.0.0.1:" + ((ServerConnector) container.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopTargetAndContainer() throws Exception {
		target.stop(0);
		container.stop();
	}

	@Before
	public void setUp() {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/**
	 * Builds a tagged proxy URL: renlanorService and executionId go in as additional info next to
	 * the target.
	 */
	private URI proxyUrl(String renlanorService, String executionId) throws Exception {
		Map<String, String> additionalInfo = new HashMap<>();
		additionalInfo.put("renlanorService", renlanorService);
		additionalInfo.put("executionId", executionId);
		return URI.create(HttpProxyUtil.generateProxyUrl(targetUrl, additionalInfo));
	}

	// only POST and PUT carry a body to the target
	@Test
	public void relaysEachMethodWithStatusHeadersAndBody() throws Exception {
		URI proxyUrl = URI.create(HttpProxyUtil.generateProxyUrl(targetUrl));
		for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			// Every method is sent a body; for example, PUT expects "PUT:body of PUT", and DELETE
			// expects "DELETE:".
			mockMvc.perform(request(HttpMethod.valueOf(method), proxyUrl).content("body of " + method))
					.andExpect(status().is(method.equals("POST") ? 201 : 200))
					.andExpect(header().string("X-Target", "/service"))
					.andExpect(content().string(method + ":" + (method.startsWith("P") ? "body of " + method : "")));
		}
	}

	@Test
	public void answerWithoutBodyIsRelayedWithEveryHeader() throws Exception {
		// Swapping the path makes the /empty handler answer instead of the echo.
		URI proxyUrl = URI.create(HttpProxyUtil.generateProxyUrl(targetUrl.replace("/service", "/empty")));
		// stringValues checks that both Set-Cookie values come back in order, not just the first.
		mockMvc.perform(request(HttpMethod.GET, proxyUrl)).andExpect(status().is(204))
				.andExpect(header().stringValues("Set-Cookie", "a=1", "b=2")).andExpect(content().string(""));
	}

	// a target ending in "~~~" has a '+' in its base64, which a raw query would turn into a space
	@Test
	public void containerRelaysFormBodyToTargetWithPlusInItsBase64() throws Exception {
		// Goes through the Jetty server over real HTTP, using the three-argument form with null
		// additional info.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				HttpProxyUtil.generateProxyUrl(containerUrl, targetUrl + "~~~", null)).openConnection();
		connection.setDoOutput(true);
		// With this type, the servlet API may read the body as form parameters, so the echoed body
		// shows the raw bytes still reached the target.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write("a=1&b=2".getBytes("utf-8"));
		assertEquals(201, connection.getResponseCode());
		// The path must arrive with "~~~" intact, which shows the encoded target survived the
		// query string.
		assertEquals("/service~~~", connection.getHeaderField("X-Target"));
		assertEquals("POST:a=1&b=2", IOUtils.toString(connection.getInputStream(), "utf-8"));
	}

	@Test
	public void unknownMethodFails() throws Exception {
		URI proxyUrl = URI.create(HttpProxyUtil.generateProxyUrl(targetUrl));
		// MockMvc wraps the controller's failure, so the message is checked on the cause.
		Exception e = assertThrows(Exception.class, () -> mockMvc.perform(request(HttpMethod.PATCH, proxyUrl)));
		assertEquals("Unknown Http Method : PATCH", e.getCause().getMessage());
	}

	@Test
	public void taggedCallStoresBothEnvelopesInOneRowAndUpdatesIt() throws Exception {
		// nanoTime keeps the id unique, so rows left by earlier runs cannot match.
		String executionId = "T" + System.nanoTime();
		URI proxyUrl = proxyUrl("ifproxy", executionId);

		for (String envelope : new String[] { "<Envelope>1</Envelope>", "<Envelope>2</Envelope>" }) {
			mockMvc.perform(request(HttpMethod.POST, proxyUrl).content(envelope)).andExpect(status().is(201));
			// queryForMap fails unless exactly one row matches, so the second pass proves the row
			// was updated rather than a second one added.
			Map<String, Object> row = new JdbcTemplate(dataSource).queryForMap(
					"SELECT SOAP_REQUEST_BODY, SOAP_RESPONSE_BODY FROM IFPROXY_SOAP_ENVELOPE WHERE EXECUTION_ID = ?", executionId);
			assertEquals(envelope, row.get("SOAP_REQUEST_BODY"));
			assertEquals("POST:" + envelope, row.get("SOAP_RESPONSE_BODY"));
		}
	}

	@Test
	public void callForAnotherServiceStoresNothing() throws Exception {
		String executionId = "U" + System.nanoTime();
		URI proxyUrl = proxyUrl("other", executionId);

		mockMvc.perform(request(HttpMethod.POST, proxyUrl).content("<Envelope/>")).andExpect(status().is(201));
		// A count of 0 shows that a service other than "ifproxy" stores no row, even though the
		// call itself succeeds.
		assertEquals(Integer.valueOf(0), new JdbcTemplate(dataSource).queryForObject(
				"SELECT COUNT(*) FROM IFPROXY_SOAP_ENVELOPE WHERE EXECUTION_ID = ?", Integer.class, executionId));
	}
}
