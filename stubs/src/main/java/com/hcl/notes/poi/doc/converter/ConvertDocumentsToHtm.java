package com.hcl.notes.poi.doc.converter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * Stand-in for the converter of a document file to HTML. Apache POI reads the text of a doc,
 * docx, xls, xlsx, ppt or pptx; it is written HTML-escaped into a plain page. Past the timeout a
 * TimeoutException is thrown; a file that is no document throws POI's exception.
 */
public class ConvertDocumentsToHtm {

	public int convertDocumentToHTML(String docPath, String htmlPath, int timeoutSeconds) throws Exception {
		try (InputStream in = new FileInputStream(docPath)) {
			Files.write(Paths.get(htmlPath), toHtml(in, timeoutSeconds).getBytes(StandardCharsets.UTF_8));
		}
		return 0;
	}

	static String toHtml(InputStream doc, int timeoutSeconds) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			String text = executor.submit(() -> {
				try (POITextExtractor extractor = ExtractorFactory.createExtractor(doc)) {
					return extractor.getText();
				}
			}).get(timeoutSeconds, TimeUnit.SECONDS);
			StringBuilder html = new StringBuilder("<html><body><pre>");
			// Everything past ASCII is written as a character reference, so the page reads the
			// same in any charset.
			text.codePoints().forEach(c -> html.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;"
					: c < 128 ? String.valueOf((char) c) : "&#" + c + ";"));
			return html.append("</pre></body></html>").toString();
		} finally {
			executor.shutdownNow();
		}
	}
}
