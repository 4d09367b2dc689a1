/*
 * Handles PUT totp/device/{label}/validated. It verifies a TOTP code against the named
 * configuration and, on success, returns the updated list of labels with their state together with
 * the scratch codes. Like the other resources that change state, it consumes the supplied nonce
 * and returns a fresh one in each JSON body. The checks run in order (code format, nonce,
 * configuration existence, code validity), and each failure is answered with 403 or 404.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.model.SetupHelper;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import java.util.ArrayList;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.Session;

@Path("totp/device/{label}/validated") 
public class PutDeviceLabelValidatedResource {

	@Context
	UriInfo uriInfo;

	Session session;



	@PUT
	@Produces("application/json")
	public Response putDeviceLabelValidated(
			@PathParam("label") String label,
			@QueryParam("code") String code,
			@QueryParam("nonce") String nonce) throws Exception{
		

		NotesThread.sinitThread();
		SetupHelper helper = new SetupHelper();

		
		session = helper.getSession();

		JsonJavaObject jsonObject = new JsonJavaObject();
		StringBuilder sb = new StringBuilder();
		JsonGenerator.Generator g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);


		try {
			// Captured before deleteNonce consumes the same value.
			boolean nonce_exists = TotpService.checkNonceExists(session, nonce);
			TotpService.deleteNonce(session, nonce);	    
			String newNonce = TotpService.createNonce(session);


			helper.totp.setCurrConfigLabel(label);


			// Rejects codes that are not numeric
			try {
				// parseInt throws for null, empty or non-digit input, so "12a456" is rejected
				// here. A leading sign is accepted, so "-12345" passes this check and is left to
				// isTokenValid; the parsed value itself is not used.
				Integer.parseInt(code);
			} catch(NumberFormatException e) {
				jsonObject.put("error", TotpService.ERR_WRONG_MFA_CODE);
				jsonObject.put("message", "Wrong MFA code");
				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();
				
				return Response.status(Response.Status.FORBIDDEN).entity(json).build();
			}



			// Reached only once the code is numeric; a missing or unknown nonce gives
			// ERR_NONCE_MISSING_INCORRECT with 403.
			if(nonce == "" || nonce_exists != true) {
				jsonObject.put("error", TotpService.ERR_NONCE_MISSING_INCORRECT);
				jsonObject.put("message", "nonce missing or incorrect");
				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();

				return Response.status(Response.Status.FORBIDDEN).entity(json).build();
			}

			// Token validity is computed before the existence check but acted on only after it, so
			// an unknown label gives 404 rather than a wrong-code 403.
			boolean validToken = helper.totp.isTokenValid(code, label);

			boolean hasConfig = helper.totp.hasConfig(label);

			if (hasConfig != true) {
					jsonObject.put("nonce", newNonce);
					g.toJson(jsonObject);
					String json = sb.toString();
					NotesThread.stermThread();
					
					return Response.status(Response.Status.NOT_FOUND).entity(json).build();

			}

			if (validToken != true) {
				jsonObject.put("error", TotpService.ERR_WRONG_MFA_CODE);
				jsonObject.put("message", "Wrong MFA code");
				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();
				
				return Response.status(Response.Status.FORBIDDEN).entity(json).build();
					}
			
			ArrayList<Object> labels = helper.totp.getConfigLabelsWithState();

			String codes = helper.totp.getScratchCodes();

			// Scratch codes arrive as a semicolon-separated string and are sent as an array.
			String[] scratchcodes = codes.split(";");


			jsonObject.put("nonce", newNonce);
			jsonObject.put("labels", labels);
			jsonObject.put("scratchcodes", scratchcodes);
			

		} catch(NotesException e) {
			NotesThread.stermThread();

			// A NotesException closes the thread and becomes a 500 with no replacement nonce.
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}

		g.toJson(jsonObject);
		String json = sb.toString();
		NotesThread.stermThread();
		
		// Success returns 200 with the nonce, the labels and the scratch codes.
		return Response.status(Response.Status.OK).entity(json).build();
	}

}
