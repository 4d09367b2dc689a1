/*
 * Serves GET totp/config with the same settings as the totp/configs resource but without the
 * per-config labels: redirection URL, device limit, both scratch code flags and a nonce. These are
 * serialized to JSON and returned with status 200. Notes thread setup and teardown bracket the
 * work, and the error path closes the thread before throwing a 500.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.model.SetupHelper;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesThread;
import lotus.domino.Session;

@Path("totp/config")
public class GetConfigResource {

	@Context
	UriInfo uriInfo;

	/**
	 * Session from the SetupHelper, used here only to fetch the nonce.
	 */
	Session session;

	
	@GET
	public Response getConfigs() throws Exception {
		// Must come before any Notes call in this method; stermThread runs in the catch and before
		// returning.
		NotesThread.sinitThread();

		StringBuilder sb = null;
		JsonGenerator.Generator g = null;
		JsonJavaObject jsonObject = null;
		String json = null;

		jsonObject = new JsonJavaObject();
			try {
			SetupHelper helper = new SetupHelper();
			session = helper.getSession();

			String redirectTo = helper.totp.getRedirectionURL();

			int maxDevices = helper.totp.getDeviceLimit();

			boolean scratchCodesEnabled = helper.totp.isScratchCodesEnabled();

			boolean scratchCodesEmailEnabled = helper.totp.isScratchCodesEmailEnabled();

			// The client sends this nonce back as the nonce query parameter to the resources that
			// change state.
			String nonce = TotpService.getNonce(session);

			jsonObject.put("redirectTo", redirectTo);
			jsonObject.put("maxDevices", maxDevices);
			jsonObject.put("scratchCodesEnabled", scratchCodesEnabled);
			jsonObject.put("nonce", nonce);

			jsonObject.put("scratchCodesEmailEnabled", scratchCodesEmailEnabled);

		} catch (Exception e) {
			NotesThread.stermThread();
			// Errors in the settings lookup become a 500 from TotpService.createErrorResponse;
			// serialization below is not covered by this handler.
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}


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
