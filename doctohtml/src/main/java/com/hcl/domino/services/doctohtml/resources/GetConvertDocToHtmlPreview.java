/*
 * Serves the one-time HTML preview for a tmpId. It checks the nonce against the user's session and
 * deletes the nonce whether or not it matched. It then finds the encrypted HTML file for tmpId in
 * the temp folder and decrypts it, using the key stored in the tmp-file nonce cache. Finally it
 * deletes the file and both cache entries for tmpId. An unknown nonce gives 400, and a missing
 * file or one outside the temp folder gives 404. Any exception gives 500, so a second request for
 * the same preview can't succeed.
 */
package com.hcl.domino.services.doctohtml.resources;

import com.hcl.domino.services.doctohtml.logger.DocToHtmlServiceLogger;
import com.hcl.domino.services.doctohtml.logger.LogMessages;
import com.hcl.domino.services.doctohtml.model.SessionHelper;
import com.hcl.domino.services.doctohtml.service.DocToHtmlService;
import com.hcl.domino.services.doctohtml.utils.AttachmentUtils;
import com.hcl.notes.poi.doc.converter.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * <p>
 * The GetConvertDocToHtmlPreview class returns the html preview.
 *
 */
@Path("transmute/{tmpId}/getpreview")
public class GetConvertDocToHtmlPreview {
	@Context
	UriInfo uriInfo;
	Session session;

	/**
	 * <h3>GET /transmute/:tmpId/getpreview</h3>
	 * <p>
	 * Method that returns the complete document or HTML preview from the HTML file.
	 * </p>
	 * 
	 * @param nonce
	 *            query parameter mandatory to prevent CSRF attacks
	 * @param tmpId
	 *            Temporary id sent by the method getStatus
	 * @return an html page
	 * @throws Exception
	 *             error
	 */
	@GET
	@Produces("text/html")
	public Response getPreview(@QueryParam("nonce") String nonce, @PathParam("tmpId") String tmpId) throws Exception {
		DocToHtmlServiceLogger.getLogger().entering("entering GetConvertDocToHtmlPreview :: ", "getPreview");
		String html = null;
		boolean nonceExists = false;
		String contentType = "text/html;charset=utf-8";
		NotesThread.sinitThread();
		try {
			SessionHelper sessionHelper = new SessionHelper();
			session = sessionHelper.getSession();

			nonceExists = DocToHtmlService.checkNonceExists(session, nonce);
			// The nonce is removed right after the check, so each nonce admits a single request,
			// and a repeat with the same nonce gets 400.
			DocToHtmlService.deleteNonce(session, nonce);

			if (nonceExists) {

				// tmpId comes from the URL path and is joined into the file name unchanged. For
				// that reason, the canonical-path check below is needed before the file is read.
				File fileContent = new File(
						AttachmentUtils.TEMP_FOLDER_PATH + "/" + AttachmentUtils.TEMP_FILE_PREFIX + tmpId + AttachmentUtils.HTML_FILE_EXT);
				// The Notes thread is ended here, before any file work. If reading or decrypting
				// later throws, the catch block calls stermThread again.
				NotesThread.stermThread();
				if (!fileContent.exists() || !isInTempFolder(fileContent)) {
					DocToHtmlServiceLogger.getLogger().severe(LogMessages.internalServerErrorHtmlNotFound);
					return Response.status(Response.Status.NOT_FOUND).entity(LogMessages.internalServerErrorHtmlNotFound).build();
				}
				// The value cached under tmpId is the key passed to CryptoUtils.decrypt.
				html = readFileContentAndDelete(fileContent,
						DocToHtmlService.getEntryTmpFileNonceCache(tmpId), tmpId);
			} else if (nonce == "" || nonceExists == false) {
				NotesThread.stermThread();
				DocToHtmlServiceLogger.getLogger().severe(LogMessages.badRequestNonceMissing);
				return Response.status(Response.Status.BAD_REQUEST).entity(LogMessages.badRequestNonceMissing).build();
			}
		} catch (Exception e) {
			NotesThread.stermThread();
			DocToHtmlServiceLogger.getLogger().severe(LogMessages.internalServerError);
			// The 500 body appends the exception's toString to the message.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(LogMessages.internalServerError + " " + e).build();
		}
		DocToHtmlServiceLogger.getLogger().exiting("exiting GetConvertDocToHtmlPreview :: ", "getPreview");
		// The sandbox CSP has no tokens, so the browser renders the preview with scripts blocked
		// and in a unique origin. Together with nosniff and no-cache, this governs how the
		// converted HTML is shown.
		return Response.ok().entity(html)
				.header("Strict-Transport-Security", "max-age=3600; includeSubDomains")
				.header("X-Content-Type-Options", "nosniff")
				.header("Content-Security-Policy","sandbox").header("Cache-Control", "no-cache")
				.header("Content-Type", contentType).build();
	}

	/**
	 * Aux method getPreview: reads the HTML file, decrypts its content and deletes the file and its cache entries.
	 * 
	 * @return a decrypted string
	 */
	public String readFileContentAndDelete(File fileContent, String docId, String tmpId) throws Exception {
		// Both the file bytes and the decrypted bytes are turned into strings with the platform
		// default charset.
		String str = new String(Files.readAllBytes(Paths.get(fileContent.getPath())));
		str = new String(CryptoUtils.decrypt(str.getBytes(), docId));
		// The file and cache entries are deleted only after decryption succeeds; if decrypt
		// throws, all three remain.
		fileContent.delete();
		DocToHtmlService.deleteEntryTmpFileNonceCache(tmpId);
		DocToHtmlService.deleteEntryConversionStatusCache(tmpId);
		DocToHtmlServiceLogger.getLogger().info(LogMessages.tmpFileDeletedAfterPreview);
		return str;
	}

	/*
	 * Checks that the given file lies inside the temporary folder.
	 */
	private static boolean isInTempFolder(File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
		// folder from matching by prefix: base "/tmp/doc/" rejects "/tmp/docs/x.html", which
		// "/tmp/doc" alone would accept.
		String basePath = new File(AttachmentUtils.TEMP_FOLDER_PATH).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
