/*
 * Serves a GET request by attaching the thread to Notes, getting a session from SetupHelper, then
 * reading a nonce and the labels with their state. Both go into a JSON object that is written to a
 * string and returned as a 200 JSON response. The Notes thread is terminated on both the success
 * path and the error path.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.model.SetupHelper;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * Returns only the device labels and a nonce. The settings are served by totp/config.
 */
@Path("totp/device") 
public class GetDeviceResource {

	@Context
	UriInfo uriInfo;

	/**
	 * Set from SetupHelper on each request and then passed to getNonce.
	 */
	Session session;


	@GET
	public Response getConfigLabels() throws Exception{
		NotesThread.sinitThread();

		StringBuilder sb = null;
		JsonGenerator.Generator g = null;
		JsonJavaObject jsonObject = null;
		String json = null;

		try {
			SetupHelper helper = new SetupHelper();
			session = helper.getSession();
			jsonObject = new JsonJavaObject();
	
			String nonce = TotpService.getNonce(session);

			// Labels are returned in the list form that getConfigLabelsWithState produces.
			ArrayList<Object> labels = helper.totp.getConfigLabelsWithState();

			jsonObject.put("labels", labels);
			jsonObject.put("nonce", nonce);


		} catch (Exception e ) {
			// The thread is terminated before throwing, because the throw skips the stermThread
			// below.
			NotesThread.stermThread();
			// An exception from any step in the try is returned as a 500 error response built by
			// createErrorResponse.
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		} 




		// Serialization is reached only when the try finished, so jsonObject is never null here.
		sb = new StringBuilder();
		g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);
		g.toJson(jsonObject);
		json = sb.toString();
		
		Response.ResponseBuilder builder = Response.ok();
		
		builder.type(MediaType.APPLICATION_JSON_TYPE).entity(json);
		
		Response response = builder.build();
		NotesThread.stermThread();
		return response;
	}
}
