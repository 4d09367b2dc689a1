/*
 * Serves GET totp as an index of this service. It builds a JSON object whose links array holds one
 * entry per TOTP endpoint. Each entry has a rel name and an href formed by appending that name as
 * a path segment to the request's absolute path. Entry and exit are traced through the TotpService
 * logger, and JSON or I/O failures while building become a 500 response.
 */
package com.hcl.domino.services.totp.resources;

import com.hcl.domino.services.totp.service.TotpService;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;
import com.ibm.domino.commons.json.JsonConstants;
import com.ibm.domino.commons.util.UriHelper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Root TOTP resource
 *
 */
@Path("totp")
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RootResource {
	
	@GET
	public Response getResources(@Context UriInfo uriInfo) {
		
		String json = null;
		TotpService.TOTPSETUP_SERVICE_LOGGER.traceEntry(this, "getResources");
		try {
			// This copied absolute path is the base for every href below.
			URI uri = UriHelper.copy(uriInfo.getAbsolutePath(), true);

			// Seven links are added, in this order: totp, config, device, configs, device/{label},
			// scratchcodes, device/{label}/validated. In each one the rel and the appended segment
			// are the same string.
			List linksArray = new ArrayList();
			JsonJavaObject root = new JsonJavaObject();

			JsonJavaObject linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "totp");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "totp").toString());
			linksArray.add(linkInfo);
				
			linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "config");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "config").toString());
			linksArray.add(linkInfo);
			
			
			linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "device");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "device").toString());
			linksArray.add(linkInfo);
			
			linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "configs");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "configs").toString());
			linksArray.add(linkInfo);
			
			linkInfo = new JsonJavaObject();
			// The braces are passed as text to appendPathSegment; no label is substituted, so the
			// client fills in the placeholder.
			linkInfo.putJsonProperty("rel", "device/{label}");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "device/{label}").toString());
			linksArray.add(linkInfo);
			
			linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "scratchcodes");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "scratchcodes").toString());
			linksArray.add(linkInfo);
			
			linkInfo = new JsonJavaObject();
			linkInfo.putJsonProperty("rel", "device/{label}/validated");
			linkInfo.putJsonProperty(JsonConstants.HREF_PROP, UriHelper.appendPathSegment(uri, "device/{label}/validated").toString());
			linksArray.add(linkInfo);
			
			root.putJsonProperty("links", linksArray);

			StringBuilder sb = new StringBuilder(); 
			JsonGenerator.Generator g = new JsonGenerator.StringBuilderGenerator(JsonJavaFactory.instanceEx, sb, false);
			g.toJson(root);
			json = sb.toString();
		}catch(JsonException e) {
			// Both kinds of failure print a marker and a stack trace to standard output before
			// being wrapped as a 500.
			System.out.println("it is a jsonException");
			e.printStackTrace();
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		} catch (IOException e) {
			System.out.println("it is a IOException");
			e.printStackTrace();
			throw new WebApplicationException(TotpService.createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR));
		} 
		
		Response.ResponseBuilder builder = Response.ok();
		// json is assigned at the end of the try block and both catches throw, so the body is
		// present on every return.
		if (json != null) {
			builder.type("application/json").entity(json);
		}
		Response response = builder.build();
		// The built response is also passed to the exit trace.
		TotpService.TOTPSETUP_SERVICE_LOGGER.traceExit(this, "getResources", response);
		return response;
	}

}
