package com.hcl.domino.services.doctohtml.resources;

import com.hcl.domino.services.doctohtml.logger.DocToHtmlServiceLogger;
import com.hcl.domino.services.doctohtml.logger.LogMessages;
import com.hcl.domino.services.doctohtml.model.SessionHelper;
import com.hcl.domino.services.doctohtml.service.DocToHtmlService;
import com.hcl.domino.services.doctohtml.utils.AttachmentUtils;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * <p>
 * The GetConvertDocToHtmlStatus method retuns a status information.
 *
 */
@Path("transmute/{tmpId}/getstatus")
public class GetConvertDocToHtmlStatus {
	@Context
	UriInfo uriInfo;
	Session session;

	/**
	 * <h3>GET /transmute/:tmpId/getstatus</h3>
	 * <p>
	 * Method that returns a status information as a JSON object, this response contains tmpId, status, code.
	 * </p>
	 * 
	 * @param nonce
	 *            query parameter checked and replaced by a new nonce
	 * @param tmpId
	 *            This is temporary ID that has to be sent in status to the API and returned in preview.
	 * 
	 * @throws Exception
	 *             error
	 * @return a JSON object
	 */
	@GET
	@Produces("application/json")
	public Response getStatus(@QueryParam("nonce") String nonce, @PathParam("tmpId") String tmpId) throws Exception {
		DocToHtmlServiceLogger.getLogger().entering("entering GetConvertDocToHtmlStatus :: ", "getStatus");
		NotesThread.sinitThread();
		String newOutputJsonString = null;
		try {
			SessionHelper sessionHelper = new SessionHelper();
			session = sessionHelper.getSession();
			JsonJavaObject json = new JsonJavaObject();

			// Check nonce before continuing to be sure is the same instance requesting the status.
			boolean nonceExists = DocToHtmlService.checkNonceExists(session, nonce);
			// Once the nonce is checked removes it from the pool
			DocToHtmlService.deleteNonce(session, nonce);

			// In order to allow a new added instance to consume the status endpoint a new nonce is calculated

			String newNonce = DocToHtmlService.createNonce(session);

			// The tmpId contains the file name of the HTML file saved on the server.
			if (nonceExists) {
				// This uses the same file naming as getpreview, fv_<tmpId>.htm in
				// TEMP_FOLDER_PATH. getstatus needs the file to exist for every status it reports.
				File fileContent = new File(
						AttachmentUtils.TEMP_FOLDER_PATH + "/" + AttachmentUtils.TEMP_FILE_PREFIX + tmpId + AttachmentUtils.HTML_FILE_EXT);
				NotesThread.stermThread();
				// Only responses for a found nonce carry the replacement nonce. The 400 response
				// carries none.
				json.put("nonce", newNonce);
				// The completion status is taken from the conversion status cache
				int status = DocToHtmlService.getEntryConversionStatusCache(tmpId);
				// The file check comes before the status checks. An unknown or escaping tmpId
				// therefore gives 404 with an empty "tmp", whatever the cache holds for it.
				if (!fileContent.exists() || !isInTempFolder(fileContent)) {
					json.put("status", "INCORRECT TMPID");
					json.put("code", 404);
					json.put("tmp", "");
					newOutputJsonString = generateResponseJson(json);
					return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(newOutputJsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE)
							.build();
				} else if (fileContent.exists() && status == 0) {
					// COMPLETED does not return here. It falls through to the final 201 return,
					// which also logs the exit.
					json.put("status", "COMPLETED");
					json.put("code", 201);
					json.put("tmp", tmpId);
					newOutputJsonString = generateResponseJson(json);
				} else if (fileContent.exists() && status == PostConvertDocToHtml.CONVERSION_IN_PROGRESS) {
					json.put("status", "IN PROGRESS");
					json.put("code", 202);
					json.put("tmp", tmpId);
					newOutputJsonString = generateResponseJson(json);
					return Response.status(Response.Status.ACCEPTED).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(newOutputJsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE)
							.build();
				} else if (fileContent.exists() && status == PostConvertDocToHtml.ERR_POI_TIMEOUT) {
					json.put("status", "TIMEOUT ERROR");
					json.put("code", 500);
					json.put("tmp", tmpId);
					newOutputJsonString = generateResponseJson(json);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							.type(MediaType.APPLICATION_JSON_TYPE).entity(newOutputJsonString)
							.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
				} else if (fileContent.exists() && status == PostConvertDocToHtml.ERR_CONVERSION_FAILD) {
					json.put("status", "UNKNOWN VIEWER FAILURE");
					json.put("code", 500);
					json.put("tmp", tmpId);
					newOutputJsonString = generateResponseJson(json);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
							.type(MediaType.APPLICATION_JSON_TYPE).entity(newOutputJsonString)
							.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
				}
			} else if (nonce == "" || nonceExists == false) {
				// The tmpId is echoed back even though the nonce was rejected.
				json.put("status", "BAD REQUEST - Incorrect or missing nonce");
				json.put("code", 400);
				json.put("tmp", tmpId);
				newOutputJsonString = generateResponseJson(json);
				NotesThread.stermThread();
				DocToHtmlServiceLogger.getLogger().severe(LogMessages.badRequestNonceMissing);
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(newOutputJsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			}
		} catch (Exception e) {
			NotesThread.stermThread();
			// The body is the last JSON generated before the exception, or null if none was
			// generated yet.
			DocToHtmlServiceLogger.getLogger().severe(LogMessages.internalServerError + " " + e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(newOutputJsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
		}
		DocToHtmlServiceLogger.getLogger().exiting("exiting GetConvertDocToHtmlStatus :: ", "getStatus");
		return Response.status(Response.Status.CREATED).type(MediaType.APPLICATION_JSON_TYPE)
				.entity(newOutputJsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();

	}

	/*
	 * Aux method to getStatus: returns the JsonString containing the status information of the getStatus API.
	 * 
	 * @return a json object
	 */
	private String generateResponseJson(JsonJavaObject json) throws JsonException, IOException {
		// Serialisation errors are printed and not rethrown, so a failure here yields a null body
		// instead of an exception.
		String jsonString = null;
		try {
			jsonString = JsonGenerator.toJson(JsonJavaFactory.instance, json, true);
		} catch (JsonException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	/*
	 * Checks that the given file lies inside the temporary folder.
	 */
	private static boolean isInTempFolder(File file) throws IOException {
		// Both paths are canonical, and a separator is appended to the base, so "../" in tmpId and
		// prefix siblings such as "temp2" fail the check.
		String basePath = new File(AttachmentUtils.TEMP_FOLDER_PATH).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
