// Stand-in for a domain's REST service: every request gets 200 and a JSON object made from it.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class EchoService {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HttpServer start(int port) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, Object> answer = new LinkedHashMap<>();
			try {
				Object body = mapper.readValue(exchange.getRequestBody(), Object.class);
				if (body instanceof Map)
					answer.putAll((Map) body);
			} catch (IOException e) {
				// no JSON body: the answer starts empty
			}
			URI uri = exchange.getRequestURI();
			String sysParam = exchange.getRequestHeaders().getFirst("sysParam");
			answer.put("method", exchange.getRequestMethod());
			answer.put("path", uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			answer.put("sysParam", sysParam == null ? null : URLDecoder.decode(sysParam, "UTF-8"));
			byte[] bytes = mapper.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
