/*
 * Returns a fresh nonce for the current user as JSON with "nonce", "message" and "code" keys, at
 * 200 on success and 500 on failure. The Notes thread is started before the user session is read
 * and ended on both the success and the error path. Before that, the request's base URL is taken
 * from the absolute path and passed to UserHelper.getUser.
 */
package com.hcl.domino.services.doctohtml.resources;

import com.hcl.domino.services.doctohtml.logger.DocToHtmlServiceLogger;
import com.hcl.domino.services.doctohtml.logger.LogMessages;
import com.hcl.domino.services.doctohtml.model.SessionHelper;
import com.hcl.domino.services.doctohtml.service.DocToHtmlService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;
import com.ibm.domino.das.utils.UserHelper;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * <p>
 * The class corresponding to the getConfigs Endpoint.
 *
 */
@Path("transmute/getconfig")
public class GetConfigResource {
	@Context
	UriInfo uriInfo;
	Session session;

	/**
	 * <h3>GET /transmute/getconfig</h3>
	 * <p>
	 * Method that returns the nonce.
	 * </p>
	 * 
	 * @throws Exception
	 *             error
	 * 
	 */
	@GET
	public Response getConfigs() throws Exception {
		DocToHtmlServiceLogger.getLogger().entering("entering GetConfigResource :: ", "getConfigs");
		String sURL = "";
		// The base URL is everything before the first "/api/" in the absolute path; if the path
		// has no "/api/", sURL stays empty and is passed as is.
		int stripIdx = uriInfo.getAbsolutePath().toString().indexOf("/api/");
		if (stripIdx != -1) {
			sURL = uriInfo.getAbsolutePath().toString().substring(0, stripIdx);
		}
		// This call is outside the try, so an exception from it leaves getConfigs directly instead
		// of producing the 500 JSON below.
		UserHelper.getUser(sURL);
		// The Notes thread must be initialised before SessionHelper reads the user session; each
		// return below is preceded by stermThread.
		NotesThread.sinitThread();
		String jsonString = null;
		String nonce = null;
		JsonJavaObject json = new JsonJavaObject();
		try {
			SessionHelper sessionHelper = new SessionHelper();
			session = sessionHelper.getSession();
			// If this throws, the error JSON still carries whatever nonce was obtained, which is
			// null when the session or getNonce failed, together with code 500.
			nonce = DocToHtmlService.getNonce(session);
			json.put("nonce", nonce);
			json.put("message", "SUCCESS - Nonce returned successfully");
			json.put("code", 200);
			// The third argument asks for indented output, so the JSON body is spread over several
			// lines.
			jsonString = JsonGenerator.toJson(JsonJavaFactory.instance, json, true);
			DocToHtmlServiceLogger.getLogger().info(LogMessages.successNonceCreate);
			DocToHtmlServiceLogger.getLogger().exiting("exiting GetConfigResource :: ", "getConfigs");
			NotesThread.stermThread();
			return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(jsonString)
					.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
		} catch (Exception e) {
			json.put("nonce", nonce);
			json.put("message", "Error while creating nonce");
			json.put("code", 500);
			jsonString = JsonGenerator.toJson(JsonJavaFactory.instance, json, true);
			DocToHtmlServiceLogger.getLogger().severe(LogMessages.errorNonceCreate);
		}
		// Reached only through the catch block, because the try block always returns.
		NotesThread.stermThread();
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE)
				.entity(jsonString).header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
	}

}
