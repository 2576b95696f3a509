/*
 * Tests the REST-JSON invoker from end to end against a local echo server, whose JSON reply
 * repeats the request's method, path and query, body fields and URL-decoded sysParam header. The
 * assertions pin down how the invoker builds URLs, where it places busiParam and sysParam, and
 * which replies it rejects. One invoker and one server are shared by all tests and are started
 * once per class.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EchoService;
import standin.Engine;

public class ServiceRestjsonInvokerTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static IServiceInvoker invoker;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		invoker = Engine.invoker("REST-JSON");
		// Port 0 lets the system choose a free port, which call reads back from the server's
		// address.
		server = EchoService.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static Map<?, ?> json(String text) throws Exception {
		return MAPPER.readValue(text, Map.class);
	}

	/**
	 * Every call targets controller path /order on the echo server. methodParameters is a
	 * comma-separated list of "Type name" pairs, such as "Map order,Long id".
	 */
	private static Object call(String restType, String methodPath, String methodParameters, String busiParam,
			String sysParam) throws Exception {
		DomainInterfaceModel info = new DomainInterfaceModel();
		info.setRestType(restType);
		info.setHttpIpPort("http://127.0.0.1:" + server.getAddress().getPort());
		info.setControllerPath("/order");
		info.setMethodPath(methodPath);
		info.setMethodParameters(methodParameters);
		return invoker.invokeService("order", info, json(busiParam), json(sysParam));
	}

	@Test
	public void engineFindsTheInvokerByItsKey() {
		assertTrue(invoker instanceof ServiceRestjsonInvoker);
	}

	@Test
	public void postPutAndDeleteSendTheBodyAndTheSysParamHeader() throws Exception {
		String sys = "{\"order\":{\"item\":\"sys\"},\"channel\":\"web\"}";
		for (String method : new String[] { "POST", "PUT", "DELETE" }) {
			// With parameter "Map order", the test expects busiParam's order value to become the
			// body, so its item "book" comes back at the top level of the echo.
			Map<?, ?> echo = (Map<?, ?>) call(method, "save", "Map order", "{\"order\":{\"item\":\"book\"}}", sys);
			assertEquals(method, echo.get("method"));
			assertEquals("/order/save", echo.get("path"));
			assertEquals("book", echo.get("item"));
			// The two sides are compared as parsed maps, so key order and spacing in the header do
			// not matter.
			assertEquals(json(sys), json((String) echo.get("sysParam")));
		}
		// With an empty busiParam, the test expects order to be taken from sysParam, giving item
		// "sys".
		Map<?, ?> echo = (Map<?, ?>) call("POST", "save", "Map order", "{}", sys);
		assertEquals("sys", echo.get("item"));
	}

	@Test
	public void getSendsTheParametersAsQueryAndTheSysParamHeader() throws Exception {
		Map<?, ?> echo = (Map<?, ?>) call("get", "list", "String status", "{\"status\":\"open\"}", "{\"a\":1}");
		assertEquals("GET", echo.get("method"));
		// The lowercase "get" is expected to be sent as GET, with the String parameter appended as
		// a query.
		assertEquals("/order/list?status=open", echo.get("path"));
		assertEquals(json("{\"a\":1}"), json((String) echo.get("sysParam")));
	}

	@Test
	public void answerIsChecked() throws Exception {
		// Each row gives a rest type, the answer that the echo sends back as the whole reply, and
		// text the error must contain. The PATCH row expects a rejection for a null response.
		String[][] failing = { { "POST", "{\"rtnCode\":\"1\"}", "rtnCode=1" },
				{ "POST", "{\"returnCode\":\"2\"}", "returnCode=2" }, { "POST", "{\"rtnCode\":1}", "rtnCode=1" },
				{ "PATCH", "{}", "\nresp为null！" } };
		for (String[] c : failing) {
			try {
				call(c[0], "save", "Map answer", "{\"answer\":" + c[1] + "}", "{}");
				fail(c[1]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("restFul服务执行结果不正确"));
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
		// The call is expected to pass when rtnCode is "0", even though returnCode is "1". A
		// numeric 0 passes as well and comes back as the integer 0.
		Map<?, ?> echo = (Map<?, ?>) call("POST", "save", "Map answer", "{\"answer\":{\"rtnCode\":\"0\",\"returnCode\":\"1\"}}", "{}");
		assertEquals("0", echo.get("rtnCode"));
		echo = (Map<?, ?>) call("POST", "save", "Map answer", "{\"answer\":{\"rtnCode\":0}}", "{}");
		assertEquals(0, echo.get("rtnCode"));
	}

	@Test
	public void urlVariablesStandInThePath() throws Exception {
		// The test expects {id} to take busiParam's 42 rather than sysParam's 7.
		Map<?, ?> echo = (Map<?, ?>) call("POST", "{id}/update", "Map order,Long id",
				"{\"id\":42,\"order\":{\"item\":\"book\"}}", "{\"id\":7}");
		assertEquals("/order/42/update", echo.get("path"));
		assertEquals("book", echo.get("item"));
		// When busiParam has no id, the test expects the value from sysParam.
		echo = (Map<?, ?>) call("GET", "get/{id}", "Long id", "{}", "{\"id\":42}");
		assertEquals("/order/get/42", echo.get("path"));
	}
}
