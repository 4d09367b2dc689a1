/*
 * Sends test requests to the host's HTTP server and parses JSON answers with Gson. The server is
 * started on the first call and reused by every later call.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: calls to the host's HTTP server, started once on a free port.
 */
final class Api {

	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static String base;

	/**
	 * The method is synchronized so that tests running at the same time start the server only once
	 * and read base only after it is set.
	 */
	static synchronized HttpResponse<String> call(String method, String path, String body) throws Exception {
		if (base == null) {
			base = "http://127.0.0.1:" + ((ServerConnector) Host.startHttp(0).getConnectors()[0]).getLocalPort() + "/api/";
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build();
		return client.send(request, BodyHandlers.ofString());
	}

	static JsonObject json(HttpResponse<String> response) {
		return JsonParser.parseString(response.body()).getAsJsonObject();
	}
}
