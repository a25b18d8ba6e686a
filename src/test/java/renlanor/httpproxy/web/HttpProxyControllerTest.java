package renlanor.httpproxy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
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
	private static String targetUrl;

	@Inject
	private WebApplicationContext context;

	@Inject
	private DataSource dataSource;

	private MockMvc mockMvc;

	@BeforeClass
	public static void startTarget() throws Exception {
		// answers with the method and the body it received
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			byte[] answer = (method + ":" + IOUtils.toString(exchange.getRequestBody(), "utf-8")).getBytes("utf-8");
			exchange.getResponseHeaders().add("X-Target", "echo");
			exchange.sendResponseHeaders(method.equals("POST") ? 201 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		target.start();
		targetUrl = "http://127.0.0.1:" + target.getAddress().getPort() + "/service";
	}

	@AfterClass
	public static void stopTarget() {
		target.stop(0);
	}

	@Before
	public void setUp() {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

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
			mockMvc.perform(request(HttpMethod.valueOf(method), proxyUrl).content("body of " + method))
					.andExpect(status().is(method.equals("POST") ? 201 : 200))
					.andExpect(header().string("X-Target", "echo"))
					.andExpect(content().string(method + ":" + (method.startsWith("P") ? "body of " + method : "")));
		}
	}

	@Test
	public void unknownMethodFails() throws Exception {
		URI proxyUrl = URI.create(HttpProxyUtil.generateProxyUrl(targetUrl));
		Exception e = assertThrows(Exception.class, () -> mockMvc.perform(request(HttpMethod.PATCH, proxyUrl)));
		assertEquals("Unknown Http Method : PATCH", e.getCause().getMessage());
	}

	@Test
	public void taggedCallStoresBothEnvelopesInOneRowAndUpdatesIt() throws Exception {
		String executionId = "T" + System.nanoTime();
		URI proxyUrl = proxyUrl("ifproxy", executionId);

		for (String envelope : new String[] { "<Envelope>1</Envelope>", "<Envelope>2</Envelope>" }) {
			mockMvc.perform(request(HttpMethod.POST, proxyUrl).content(envelope)).andExpect(status().is(201));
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
		assertEquals(Integer.valueOf(0), new JdbcTemplate(dataSource).queryForObject(
				"SELECT COUNT(*) FROM IFPROXY_SOAP_ENVELOPE WHERE EXECUTION_ID = ?", Integer.class, executionId));
	}
}
