/*
 * Handles totp/device/{label}: POST registers a new TOTP configuration under a label and returns
 * its URI, and DELETE removes one. Both methods follow the same nonce pattern: check whether the
 * supplied nonce exists, delete it, create a replacement, and put the replacement in each JSON
 * body, whether the call succeeds or fails. The client therefore has to use the nonce from the
 * latest response. Each method then runs its checks in a fixed order and returns on the first
 * failure, with a status that identifies it.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.model.SetupHelper;
import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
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

@Path("totp/device/{label}") 
public class PostDeviceLabelResource {

	@Context
	UriInfo uriInfo;

	/**
	 * Set per call from SetupHelper and passed to the TotpService nonce helpers.
	 */
	Session session;


	@POST
	@Produces("application/json")
	public Response postDeviceLabel(
			@PathParam("label") String label,
			@QueryParam("nonce") String nonce) throws Exception{

		NotesThread.sinitThread();
		SetupHelper helper = new SetupHelper();


		session = helper.getSession();
		
		

		JsonJavaObject jsonObject = new JsonJavaObject();
		StringBuilder sb = new StringBuilder();
		JsonGenerator.Generator g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);

		try {
			// Existence must be captured before deleteNonce runs on the same value; the result is
			// acted on only after the label check below.
			boolean nonce_exists = TotpService.checkNonceExists(session, nonce);
			TotpService.deleteNonce(session, nonce);	    
			String newNonce = TotpService.createNonce(session);

			// The anchored pattern requires the whole label, before trimming, to consist of
			// characters from the class, so " ab" fails because of the space even though its
			// trimmed form has two characters.
			Pattern pattern = Pattern.compile("^[a-zA-Z\\d-_]+$");
			Matcher matcher = pattern.matcher(label);

			boolean labelMatch = matcher.find(); 


			helper.totp.setCurrConfigLabel(label);
			label = label.trim(); 
	

			// Accepted labels are 2 to 32 characters after trimming: "a" is rejected, a
			// 32-character label passes and a 33-character one is rejected. Input errors are
			// reported before nonce problems, as ERR_ERRONEOUS_INPUT with 403.
			if(label == "" || label.length() > 32 || label.length() < 2 || !labelMatch) {

				jsonObject.put("error", TotpService.ERR_ERRONEOUS_INPUT);
				jsonObject.put("message", "Erroneous Input");
				jsonObject.put("nonce", newNonce);

				g.toJson(jsonObject);
				String json = sb.toString();
		
							
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().finest("<postDeviceLabel> label is: " + label);
				
				NotesThread.stermThread();
				return Response.status(Response.Status.FORBIDDEN).entity(json).build();
			}


			// Reached only with a well-formed label; a missing or unknown nonce gives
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

			// A label that already has a configuration yields 409, with only the new nonce in the
			// body.
			if (helper.totp.hasConfig(label) == true) {
					jsonObject.put("nonce", newNonce);

					g.toJson(jsonObject);
					String json = sb.toString();
					NotesThread.stermThread();
					
					return Response.status(Response.Status.CONFLICT).entity(json).build();

			}
			int deviceCount = helper.totp.getDeviceCount();
			int deviceLimit = helper.totp.getDeviceLimit();
			// Creation is refused once the count reaches the limit: with a limit of 3 and 3
			// devices the result is 412.
			if (deviceCount >= deviceLimit) {
				jsonObject.put("nonce", newNonce);
				g.toJson(jsonObject);
				String json = sb.toString();
				NotesThread.stermThread();

				return Response.status(Response.Status.PRECONDITION_FAILED).entity(json).build();
					
			}

			// getURI is called for the label after the configuration is created; the 201 body
			// carries the new nonce, the trimmed label and that URI.
			helper.totp.createConfig(label);

			String URI = helper.totp.getURI(label);

		
			jsonObject.put("nonce", newNonce);
			jsonObject.put("label", label);
			jsonObject.put("URI", URI);

		} catch(NotesException e) {
			// A NotesException closes the thread and becomes a 500; no replacement nonce is sent
			// back on this path.
			NotesThread.stermThread();
	
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}

		g.toJson(jsonObject);
		String json = sb.toString();
		NotesThread.stermThread();
		
		return Response.status(Response.Status.CREATED).entity(json).build();
	}


	/**
	 * DELETE checks the nonce, then whether the configuration exists, then a device count guard,
	 * and only then deletes.
	 */
	@DELETE
	@Produces("application/json")
	public Response deleteDeviceLabel(
			@PathParam("label") String label,
			@QueryParam("nonce") String nonce) throws Exception{

		JsonJavaObject jsonObject = new JsonJavaObject();
		StringBuilder sb = new StringBuilder();
		JsonGenerator.Generator g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);

		NotesThread.sinitThread();
		SetupHelper helper = new SetupHelper();
		session = helper.getSession();
		
		try {
			boolean nonce_exists = TotpService.checkNonceExists(session, nonce);
			TotpService.deleteNonce(session, nonce);	    
			String newNonce = TotpService.createNonce(session); 



			helper.totp.setCurrConfigLabel(label);
		
			// Unlike POST, the nonce is the first thing checked here; failure gives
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

			boolean configExists = helper.totp.hasConfig(label);

			// A missing configuration gives 404 with just the new nonce.
			if (configExists != true) {
					jsonObject.put("nonce", newNonce);
					g.toJson(jsonObject);
					String json = sb.toString();
					NotesThread.stermThread();

					return Response.status(Response.Status.NOT_FOUND).entity(json).build();

			}
			int deviceCount = helper.totp.getDeviceCount();
						// A count of 1 or less gives 412, so the last remaining device cannot be
						// removed through this call.
						if(deviceCount <= 1) {
							jsonObject.put("nonce", newNonce);
							g.toJson(jsonObject);
							String json = sb.toString();
							NotesThread.stermThread();
							
							return Response.status(Response.Status.PRECONDITION_FAILED).entity(json).build();
						}

			helper.totp.deleteConfig(label);

			jsonObject.put("nonce", newNonce);
			
		} catch(NotesException e) {
			NotesThread.stermThread();

			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		}

		g.toJson(jsonObject);
		String json = sb.toString();
		NotesThread.stermThread();
		
		// Success returns 200 with only the new nonce.
		return Response.status(Response.Status.OK).entity(json).build();
	}


}
