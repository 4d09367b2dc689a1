/*
 * Tests the TOTP REST service against the in-memory stub store. Before each test, host.user is set
 * to the test's display name and a first nonce is taken from GET totp/config. send then chains the
 * calls: it sends the current nonce, checks the status, requires a new nonce in the answer and
 * keeps it for the next call. Codes are computed from the secret in the otpauth URI, as an
 * authenticator app would.
 */
package host;

import static host.Api.call;
import static host.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.time.Instant;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

class TotpTest {

	private String nonce;

	/**
	 * Each test runs as a user of its own, starting from the nonce of GET config.
	 */
	@BeforeEach
	void newUser(TestInfo test) throws Exception {
		System.setProperty("host.user", test.getDisplayName());
		nonce = json(call("GET", "totp/config", null)).get("nonce").getAsString();
	}

	/**
	 * Sends the request with the nonce of the previous answer and keeps the new one.
	 */
	private JsonObject send(String method, String path, int status) throws Exception {
		// The nonce is joined with & when the path already has a query, as in
		// device/phone/validated?code=123456&nonce=..., and with ? otherwise.
		HttpResponse<String> response = call(method, "totp/" + path + (path.contains("?") ? "&" : "?") + "nonce=" + nonce, null);
		assertEquals(status, response.statusCode(), response.body());
		JsonObject json = json(response);
		// Every answer, including refusals, must carry a new nonce.
		assertNotEquals(nonce, json.get("nonce").getAsString());
		nonce = json.get("nonce").getAsString();
		return json;
	}

	/**
	 * The current code of the otpauth URI's secret, as an authenticator computes it.
	 */
	private static String code(String uri) throws Exception {
		TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
		// The regex keeps only the Base32 characters after secret=, so ...?secret=ABC234&digits=6
		// gives ABC234. The default generator's 30-second step and 6 digits match the stub's
		// policy.
		String secret = uri.replaceAll(".*[?&]secret=([A-Z2-7]+).*", "$1");
		return totp.generateOneTimePasswordString(new SecretKeySpec(new Base32().decode(secret), totp.getAlgorithm()), Instant.now());
	}

	private static JsonArray labels(String path) throws Exception {
		// Listings are fetched without a nonce and bypass send, so they leave the kept nonce
		// unchanged.
		return json(call("GET", "totp/" + path, null)).getAsJsonArray("labels");
	}

	@Test
	void deviceIsAddedValidatedAndRemoved() throws Exception {
		JsonObject created = send("POST", "device/phone", 201);
		String uri = created.get("URI").getAsString();
		assertTrue(uri.startsWith("otpauth://totp/"), uri);

		JsonObject validated = send("PUT", "device/phone/validated?code=" + code(uri), 200);
		// After validation, phone is the only device and is marked valid.
		JsonArray phone = JsonParser.parseString("[{\"deviceName\":\"phone\",\"valid\":true}]").getAsJsonArray();
		assertEquals(phone, validated.get("labels"));
		JsonArray codes = validated.getAsJsonArray("scratchcodes");
		assertTrue(codes.size() > 0);
		// Asking for scratch codes again must replace the set issued at validation.
		assertNotEquals(codes, send("POST", "scratchcodes", 200).getAsJsonArray("scratchcodes"));
		assertEquals(phone, labels("configs"));
		assertEquals(phone, labels("device"));

		send("POST", "device/tablet", 201);
		send("DELETE", "device/phone", 200);
		// Deleting phone leaves only tablet, which is still unvalidated.
		assertEquals(JsonParser.parseString("[{\"deviceName\":\"tablet\",\"valid\":false}]"), labels("device"));
		JsonArray links = json(call("GET", "totp", null)).getAsJsonArray("links");
		assertEquals(7, links.size());
		// Index 4 of the 7 links must be the template that addresses a device by label.
		String href = links.get(4).getAsJsonObject().get("href").getAsString();
		assertTrue(href.endsWith("/totp/device/{label}"), href);
	}

	@Test
	void labelsAreCheckedAndLimited() throws Exception {
		// Each of these labels is refused with error 1: a single character, 33 characters, and one
		// holding an encoded space.
		for (String label : new String[] { "a", "a".repeat(33), "a%20b" }) {
			assertEquals(1, send("POST", "device/" + label, 403).get("error").getAsInt());
		}
		send("POST", "device/phone", 201);
		// A duplicate label gives 409, and after three devices, the stub's maximum, a fourth gives
		// 412.
		send("POST", "device/phone", 409);
		send("POST", "device/tablet", 201);
		send("POST", "device/watch", 201);
		send("POST", "device/car", 412);
	}

	@Test
	void wrongNonceIsRefused() throws Exception {
		send("POST", "device/phone", 201);
		for (String[] request : new String[][] { { "POST", "device/tablet" }, { "DELETE", "device/phone" }, { "PUT", "device/phone/validated?code=123456" } }) {
			// The nonce is reset before each request because send has just stored the new one.
			// Error 0 marks a nonce failure, and afterwards only phone must remain.
			nonce = "wrong";
			assertEquals(0, send(request[0], request[1], 403).get("error").getAsInt());
		}
		assertEquals(1, labels("device").size());
	}

	@Test
	void wrongCodesAreRefused() throws Exception {
		String uri = send("POST", "device/phone", 201).get("URI").getAsString();
		// Adding 1 modulo 1000000 gives a different six-digit code, so 999999 becomes 000000; %06d
		// keeps the leading zeros.
		String wrong = String.format("%06d", (Integer.parseInt(code(uri)) + 1) % 1000000);
		for (String code : new String[] { wrong, "abc" }) {
			// Both a wrong code and a non-numeric one give error 2.
			assertEquals(2, send("PUT", "device/phone/validated?code=" + code, 403).get("error").getAsInt());
		}
	}

	@Test
	void devicesAreNeededForScratchCodesAndDeletion() throws Exception {
		// Scratch codes need a device, so asking for them with none gives 412. Deleting the only
		// device also gives 412, and deleting an unknown one gives 404.
		send("POST", "scratchcodes", 412);
		send("POST", "device/phone", 201);
		send("DELETE", "device/phone", 412);
		send("DELETE", "device/tablet", 404);
	}
}
