/*
 * Serves GET totp/configs. It reads the TOTP settings through a SetupHelper and bundles them into
 * one JSON object with the config labels, their state and a nonce, then returns that object as a
 * 200 JSON response. The Notes thread opened at the start is closed on the error path, and again
 * after the response is built.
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

@Path("totp/configs")
public class GetConfigDeviceResource {

	@Context
	UriInfo uriInfo;

	/**
	 * Session taken from the SetupHelper for this request and handed to TotpService.getNonce.
	 */
	Session session;

	@GET
	public Response getConfigsDevice() throws Exception {
		// Notes API calls on this thread need this init; it is paired with stermThread in the
		// catch and before the final return.
		NotesThread.sinitThread();

		StringBuilder sb = null;
		JsonGenerator.Generator g = null;
		JsonJavaObject jsonObject = new JsonJavaObject();
		String json = null;

		try {
			SetupHelper helper = new SetupHelper();
			session = helper.getSession();

			String redirectTo = helper.totp.getRedirectionURL();

			int maxDevices = helper.totp.getDeviceLimit();

			boolean scratchCodesEnabled = helper.totp.isScratchCodesEnabled();

			boolean scratchCodesEmailEnabled = helper.totp.isScratchCodesEmailEnabled();

			String nonce = TotpService.getNonce(session);

			// Each label entry carries its state, so the client can show every configured device
			// in a single call.
			ArrayList<Object> labels = helper.totp.getConfigLabelsWithState();

			jsonObject.put("redirectTo", redirectTo);
			jsonObject.put("maxDevices", maxDevices);
			jsonObject.put("scratchCodesEnabled", scratchCodesEnabled);
			jsonObject.put("labels", labels);
			jsonObject.put("nonce", nonce);
			jsonObject.put("scratchCodesEmailEnabled", scratchCodesEmailEnabled);

		} catch (Exception e) {
			// A failure while reading settings or the nonce closes the thread first, then surfaces
			// as a 500 built by TotpService.createErrorResponse.
			NotesThread.stermThread();
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}

		// Serialization runs outside the try, so only the data gathering above is mapped to the
		// 500 response.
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
