// Stand-in for VK's API server, reached as api.vk.com through stubs/hosts: an HTTPS server on this
// machine that answers every /method/NAME with {"response": <the parameters it was sent>}.
package vkapi;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class VKApiServer {
	static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/api.vk.com.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Every method gets back its own posted parameters under "response", and the token is
		// never checked, unlike VK's API, which answers each method with that method's own data or
		// an error.
		server.createContext("/method/", exchange -> {
			Map<String, String> parameters = new LinkedHashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2) parameters.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
			byte[] answer = ("{\"response\": " + new JSONObject(parameters) + "}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}
}
