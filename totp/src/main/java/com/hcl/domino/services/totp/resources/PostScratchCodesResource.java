/*
 * Handles POST totp/scratchcodes. After consuming the supplied nonce and issuing a replacement, it
 * regenerates the user's scratch codes and returns them as a JSON array along with the new nonce.
 * Regeneration requires scratch codes to be enabled and at least one device. That precondition is
 * checked before the nonce, so a request that fails both gets 412 rather than 403.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.model.SetupHelper;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.Session;

@Path("totp/scratchcodes") 
public class PostScratchCodesResource {

	@Context
	UriInfo uriInfo;

	/**
	 * Session from SetupHelper for the TotpService nonce calls.
	 */
	Session session;



	@POST
	@Produces("application/json")
	public Response postScratchCodes(
			@QueryParam("nonce") String nonce) throws Exception{
		NotesThread.sinitThread();
		SetupHelper helper = new SetupHelper();
		session = helper.getSession();

		JsonJavaObject jsonObject = new JsonJavaObject();
		StringBuilder sb = new StringBuilder();
		JsonGenerator.Generator g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);

		try {
			// Read before deleteNonce so the existence of the original nonce is captured; a new
			// nonce is issued whatever the outcome.
			boolean nonce_exists = TotpService.checkNonceExists(session, nonce);
			TotpService.deleteNonce(session, nonce);	    
			String newNonce = TotpService.createNonce(session);

			boolean scratchCodesEnabled = helper.totp.isScratchCodesEnabled();
			int deviceCount = helper.totp.getDeviceCount();

			// Zero devices or disabled scratch codes give 412, and the count is also written to
			// standard output.
			if(deviceCount < 1 || scratchCodesEnabled == false) {
				System.out.println("<postScratchCodes> calling postScratchCodes. getDeviceCount() is returning: " + deviceCount);

				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();
				
				return Response.status(Response.Status.PRECONDITION_FAILED).entity(json).build();
			}

			// The nonce must be valid before the scratch codes are replaced
			if(nonce == "" || nonce_exists != true) {
				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();
				
				return Response.status(Response.Status.FORBIDDEN).entity(json).build();
			}

			// Codes are reset first, so the read below returns the newly generated set.
			helper.totp.resetScratchCodes();

			String codes = helper.totp.getScratchCodes();

			// Codes come back as one semicolon-separated string; for example "a;b;c" becomes the
			// array ["a","b","c"] in the response.
			String[] scratchcodes = codes.split(";");

			jsonObject.put("scratchcodes", scratchcodes);
			jsonObject.put("nonce", newNonce);
			
			g.toJson(jsonObject);
			String json = sb.toString();
			
			Response.ResponseBuilder builder = Response.ok();
			
			builder.type(MediaType.APPLICATION_JSON_TYPE).entity(json);
			
			Response response = builder.build();
			NotesThread.stermThread();
			return response;

		} catch(NotesException e) {
			// Only NotesException is mapped here: the thread is closed and a 500 is thrown.
			NotesThread.stermThread();

			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}

		
	}
}
