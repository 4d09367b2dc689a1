package com.hcl.notes.poi.doc.converter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the converter of a document stream to HTML, written encrypted with the key (see
 * ConvertDocumentsToHtm for the conversion).
 */
public class TransmuteDocumentToHtm {

	public int convertDocumentToHTML(InputStream doc, String extension, String htmlPath, String key, int timeoutSeconds) throws Exception {
		try (InputStream in = doc) {
			byte[] html = ConvertDocumentsToHtm.toHtml(in, timeoutSeconds).getBytes(StandardCharsets.UTF_8);
			Files.write(Paths.get(htmlPath), CryptoUtils.encrypt(html, key));
		}
		return 0;
	}
}
