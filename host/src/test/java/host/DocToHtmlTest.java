/*
 * Tests the document-to-HTML REST service from end to end. A test writes an attachment where the
 * stub reader finds it, takes a nonce from getconfig, posts a convert request, polls getstatus
 * until the code is no longer 202, then fetches the preview. Each answer carries the nonce for the
 * next call, so the calls must be chained in order. Other tests check the answers to a wrong or
 * missing nonce, an incomplete body, a missing attachment, a file that is no document, and a zero
 * timeout.
 */
package host;

import static host.Api.call;
import static host.Api.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class DocToHtmlTest {

	private static String nonce() throws Exception {
		return json(call("GET", "transmute/getconfig", null)).get("nonce").getAsString();
	}

	/**
	 * Puts the attachment on document DOC1 of database db.nsf, where the stand-in reader finds it.
	 */
	private static void attach(String name, byte[] data) throws Exception {
		// If host.dataDir is unset, this path resolves against the working directory while the
		// stub reader uses its default data folder, so the property must be set for the two to
		// agree.
		File document = new File(System.getProperty("host.dataDir"), "db.nsf/DOC1");
		document.mkdirs();
		Files.write(new File(document, name).toPath(), data);
	}

	private static byte[] docx(String text) throws Exception {
		XWPFDocument docx = new XWPFDocument();
		docx.createParagraph().createRun().setText(text);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		docx.write(data);
		return data.toByteArray();
	}

	private static HttpResponse<String> convert(String attachment, String timeout, String nonce) throws Exception {
		// With a null nonce the query string is left out, which tests the missing-nonce case; the
		// timeout is sent as a string.
		return call("POST", "transmute/convert" + (nonce == null ? "" : "?nonce=" + nonce), "{\"nsfpath\":\"db.nsf\",\"documentId\":\"DOC1\",\"attachmentName\":\""
				+ attachment + "\",\"timeout\":\"" + timeout + "\"}");
	}

	/**
	 * Polls getstatus, each time with the nonce of the previous answer, while the conversion is in
	 * progress.
	 */
	private static JsonObject finished(HttpResponse<String> converted) throws Exception {
		JsonObject status = json(converted);
		String tmp = status.get("tmp").getAsString();
		// The loop sleeps before each poll, and the first poll uses the nonce returned by convert.
		do {
			Thread.sleep(50);
			status = json(call("GET", "transmute/" + tmp + "/getstatus?nonce=" + status.get("nonce").getAsString(), null));
		} while (status.get("code").getAsInt() == 202);
		return status;
	}

	private static HttpResponse<String> preview(String attachment) throws Exception {
		JsonObject status = finished(convert(attachment, "30", nonce()));
		assertEquals("COMPLETED", status.get("status").getAsString());
		assertEquals(201, status.get("code").getAsInt());
		// The preview must be asked for with the nonce from the last status answer.
		return call("GET", "transmute/" + status.get("tmp").getAsString() + "/getpreview?nonce=" + status.get("nonce").getAsString(), null);
	}

	@Test
	void docxIsConvertedAndPreviewedOnce() throws Exception {
		attach("report.docx", docx("Quarterly <report> & notes"));

		HttpResponse<String> html = preview("report.docx");
		assertEquals(200, html.statusCode());
		assertEquals("sandbox", html.headers().firstValue("Content-Security-Policy").orElse(null));
		// The characters <, > and & in the docx text must come back escaped.
		assertTrue(html.body().contains("Quarterly &lt;report&gt; &amp; notes"), html.body());
		// substring(5) strips the leading /api/, so /api/transmute/7/getpreview gives
		// transmute/7/getpreview. A second request for the same preview must give 404, so a
		// preview can be read only once.
		assertEquals(404, call("GET", html.uri().getPath().substring(5) + "?nonce=" + nonce(), null).statusCode());
	}

	@Test
	void pptGoesThroughTheFileConverter() throws Exception {
		HSLFSlideShow ppt = new HSLFSlideShow();
		ppt.createSlide().createTextBox().setText("First slide");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ppt.write(data);
		attach("slides.ppt", data.toByteArray());

		HttpResponse<String> html = preview("slides.ppt");
		assertEquals(200, html.statusCode());
		assertTrue(html.body().contains("First slide"), html.body());
	}

	@Test
	void wrongOrMissingNonceIsRefused() throws Exception {
		for (String nonce : new String[] { "wrong", null }) {
			// Both a wrong nonce and an absent one must be refused with 400 on convert, getstatus
			// and getpreview.
			HttpResponse<String> converted = convert("report.docx", "30", nonce);
			assertEquals(400, converted.statusCode());
			assertEquals("BAD REQUEST - Incorrect or missing nonce", json(converted).get("message").getAsString());
			String query = nonce == null ? "" : "?nonce=" + nonce;
			// This gives 400 where the same id with a valid nonce gives 404, so the nonce is
			// checked before the id is looked up.
			assertEquals(400, call("GET", "transmute/1/getstatus" + query, null).statusCode());
			assertEquals(400, call("GET", "transmute/1/getpreview" + query, null).statusCode());
		}
	}

	@Test
	void badRequestsAreRefused() throws Exception {
		// The body lacks attachmentName and timeout, which must give 400 with the incomplete-body
		// message.
		HttpResponse<String> incomplete = call("POST", "transmute/convert?nonce=" + nonce(), "{\"nsfpath\":\"db.nsf\",\"documentId\":\"DOC1\"}");
		assertEquals(400, incomplete.statusCode());
		assertEquals("BAD REQUEST - Request body incomplete", json(incomplete).get("message").getAsString());

		String nonce = nonce();
		HttpResponse<String> missing = convert("absent.docx", "30", nonce);
		assertEquals(500, missing.statusCode());
		// A failed conversion still replaces the nonce: the 500 answer carries a new one, and the
		// next getconfig returns that same nonce.
		assertNotEquals(nonce, json(missing).get("nonce").getAsString());
		assertEquals(json(missing).get("nonce").getAsString(), nonce());

		assertEquals(404, call("GET", "transmute/1/getstatus?nonce=" + nonce(), null).statusCode());
		assertEquals(404, call("GET", "transmute/1/getpreview?nonce=" + nonce(), null).statusCode());
	}

	@Test
	void failedConversionsReportTheirStatus() throws Exception {
		// Plain text is no document to POI, so the stub converter throws, and the status must read
		// UNKNOWN VIEWER FAILURE with code 500.
		attach("notes.txt", "no document".getBytes());
		JsonObject status = finished(convert("notes.txt", "30", nonce()));
		assertEquals("UNKNOWN VIEWER FAILURE", status.get("status").getAsString());
		assertEquals(500, status.get("code").getAsInt());

		attach("slow.docx", docx("Slow"));
		// With a timeout of 0 seconds, the stub's wait for text extraction gives up at once, and
		// this is reported as TIMEOUT ERROR.
		assertEquals("TIMEOUT ERROR", finished(convert("slow.docx", "0", nonce())).get("status").getAsString());
	}
}
