package com.ibm.domino.das.service;

import com.google.gson.Gson;
import com.ibm.commons.util.io.json.JsonJavaObject;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Stand-in for the host's REST service base: a JAX-RS application whose classes the host
 * publishes under /api/.
 */
public abstract class RestService extends Application {

	/**
	 * An error answer with the status and the cause's message as a JSON body.
	 */
	public static Response createErrorResponse(Throwable t, Response.Status status) {
		JsonJavaObject json = new JsonJavaObject();
		json.put("code", status.getStatusCode());
		json.put("text", status.getReasonPhrase());
		json.put("message", String.valueOf(t.getMessage()));
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new Gson().toJson(json)).build();
	}
}
