/*
 * Accepts a POST whose JSON body names a database path, a document id and an attachment, checks
 * the caller's one-time nonce, and starts an asynchronous conversion of that attachment to an HTML
 * temp file. The request thread validates the input and downloads the attachment. It records the
 * temp file's short name against the newly issued nonce and sets its status to 105 in the
 * DocToHtmlService caches. It then schedules DocToHtmlConversionJob and replies at once with the
 * new nonce and that short name. The job reads this object's fields, runs a converter, and
 * overwrites the status with the converter's exit code or an error code, which a client can read
 * back by the short name.
 */
package com.hcl.domino.services.doctohtml.resources;

import com.hcl.domino.services.doctohtml.logger.DocToHtmlServiceLogger;
import com.hcl.domino.services.doctohtml.logger.LogMessages;
import com.hcl.domino.services.doctohtml.model.SessionHelper;
import com.hcl.domino.services.doctohtml.service.DocToHtmlService;
import com.hcl.domino.services.doctohtml.utils.AttachmentUtils;
import com.hcl.notes.poi.doc.converter.ConvertDocumentsToHtm;
import com.hcl.notes.poi.doc.converter.CryptoUtils;
import com.hcl.notes.poi.doc.converter.TransmuteDocumentToHtm;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonJavaObject;
import com.ibm.commons.util.io.json.JsonParser;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

@Path("transmute/convert")
public class PostConvertDocToHtml {

	@Context
	UriInfo uriInfo;
	Session session;
	InputStream inStream;
	/**
	 * Converter timeout, passed unchanged to both converters; 120 holds unless the body carries a
	 * non-empty "timeout" string, and a non-numeric one makes parseInt throw and yields a 500
	 * reply.
	 */
	int timeout = 120;
	String jsonEntity = null;
	String nsfPath = null;
	String attachmentName = null;
	/**
	 * Nonce issued on every request that gets a session, whether the presented nonce matched or
	 * not; it goes back to the client, is passed to TransmuteDocumentToHtm, and is used by
	 * CryptoUtils to encrypt ppt output.
	 */
	String newNonce = null;
	/**
	 * Short name derived from the temp HTML path; it is the client's handle and the key in both
	 * the nonce cache and the status cache. Replies sent before it is derived carry whatever value
	 * it already holds.
	 */
	String tmp = null;
	String documentId = null;
	String timeoutParam = null;
	String fileExtension;
	String tempHtmlFilePath;
	File downloadedFile;

	/**
	 * Codes written to the status cache: 103 on a converter TimeoutException, 101 on any other job
	 * failure, 105 while the job is pending; 6402 is the NException code mapped to the 562 reply.
	 */
	public static final int ERR_POI_TIMEOUT = 103;
	public static final int ERR_CONVERSION_FAILD = 101;
	public static final int CONVERSION_IN_PROGRESS = 105;
	public static final int ERR_USERID_NOT_FOUND_IN_CACHE = 6402;

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response postConvertDoc(String jsonBody, @QueryParam("nonce")String nonce) {

		DocToHtmlServiceLogger.getLogger().entering("entering PostConvertDocToHtml :: ", "postConvertDoc");
		// Attaches this thread to the Notes runtime; each return path below calls stermThread
		// first, so the init is balanced.
		NotesThread.sinitThread();
		JsonJavaObject responseJson = null;
		try {
			responseJson = new JsonJavaObject();
			session = new SessionHelper().getSession();
			// The nonce is checked, then dropped and replaced regardless of the outcome, so each
			// nonce serves one request and every reply after this point carries the next one.
			boolean nonceExists = DocToHtmlService.checkNonceExists(session, nonce);
			DocToHtmlService.deleteNonce(session, nonce);
			newNonce = DocToHtmlService.createNonce(session);
			JsonJavaObject requestBodyJson = (JsonJavaObject) JsonParser.fromJson(JsonJavaFactory.instanceEx, jsonBody);
			nsfPath = (String) requestBodyJson.get("nsfpath");
			attachmentName = (String) requestBodyJson.get("attachmentName");
			documentId = (String) requestBodyJson.get("documentId");
			timeoutParam = (String) requestBodyJson.get("timeout");

			if(timeoutParam != null && timeoutParam.length() > 0) {
				timeout  = Integer.parseInt(timeoutParam);
			}

			// Body fields are checked before the nonce result, so a bad body with a good nonce
			// still uses up that nonce and gets a 400.
			if (nsfPath == null || attachmentName == null || documentId == null || documentId.isEmpty()
					|| nsfPath.isEmpty() || attachmentName.isEmpty())  {
				responseJson.put("nonce", newNonce);
				responseJson.put("message", "BAD REQUEST - Request body incomplete");
				responseJson.put("code", 400);
				responseJson.put("tmp", tmp);
				jsonEntity = generateResponseJson(responseJson);
				NotesThread.stermThread();
				DocToHtmlServiceLogger.getLogger().severe(LogMessages.badRequestBodyMissing);
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
						.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			}
			if (nonceExists) {
				fileExtension = AttachmentUtils.getFileExtension(attachmentName);
				// Creates and registers the HTML output path the job writes to; the name of this
				// file, not the attachment name, identifies the conversion.
				tempHtmlFilePath = Os.OSCreateTempFile(null, AttachmentUtils.TEMP_FILE_PREFIX, AttachmentUtils.HTML_FILE_EXT);
				Os.OSRegisterTempFile(tempHtmlFilePath);
				tmp = getTempFileName(tempHtmlFilePath);

				// Non-ppt attachments are opened as a stream for TransmuteDocumentToHtm; ppt
				// attachments are saved to disk, because ConvertDocumentsToHtm takes a file path.
				if(!fileExtension.equalsIgnoreCase("ppt")) {
					inStream = AttachmentUtils.download(session, nsfPath, documentId, attachmentName);
				} else {
					// The dot is added here to build the download name, e.g. tmp ab12 gives
					// ab12.ppt.
					fileExtension = "." + fileExtension;
					String nonceFileName = tmp + fileExtension;
					downloadedFile = AttachmentUtils.download(session, nsfPath, documentId, attachmentName, nonceFileName);
				}

				// Cache the generated tmp file name using nonce.
				DocToHtmlService.cacheTmpFileNonce(tmp, newNonce);
				// Status 105 is stored before the reply so that a status query made right away
				// sees "in progress" rather than the 0 that DocToHtmlService returns for a missing
				// entry.
				DocToHtmlService.conversionStatusCache(tmp, CONVERSION_IN_PROGRESS);
				// Submitting convert job to a separate thread only now, so its result replaces the 105
				// above. The job reads the instance fields when it runs, so everything it uses must
				// be assigned before schedule().
				Job scheduleToConvert = new DocToHtmlConversionJob("DoctoHtml conversion thread");
				scheduleToConvert.schedule();
				responseJson.put("nonce", newNonce);
				responseJson.put("message", "SUCCESS");
				responseJson.put("code", 200);
				responseJson.put("tmp", tmp);
			} else if (nonce == "" || !nonceExists) {
				responseJson.put("nonce", newNonce);
				responseJson.put("message", "BAD REQUEST - Incorrect or missing nonce");
				responseJson.put("code", 400);
				responseJson.put("tmp", tmp);
				jsonEntity = generateResponseJson(responseJson);
				NotesThread.stermThread();
				DocToHtmlServiceLogger.getLogger().severe(LogMessages.badRequestNonceMissing);
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
						.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			}
		}catch(Exception e) {
			NotesThread.stermThread();
			responseJson.put("nonce", newNonce);
			// Any failure with a null or empty body is reported as 400, whatever the exception
			// was.
			if(jsonBody == null || jsonBody.isEmpty() || jsonBody.length() == 0){
				responseJson.put("message", "BAD REQUEST - Request body missing");
				DocToHtmlServiceLogger.getLogger().severe(LogMessages.badRequestBodyMissing);
				responseJson.put("code", 400);
				responseJson.put("tmp", tmp);
				jsonEntity = generateResponseJson(responseJson);
				return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
						.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			} else if(e instanceof NException && ((NException)e).getErrorCode() == ERR_USERID_NOT_FOUND_IN_CACHE){
				DocToHtmlServiceLogger.getLogger().severe("Could not open the ID file");
				responseJson.put("message", "Could not open the ID file");
				responseJson.put("code", 562);
				responseJson.put("tmp", tmp);
				jsonEntity = generateResponseJson(responseJson);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
						.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			} else {
				e.printStackTrace();
				// Other failures, such as a non-numeric timeout, give 500 with the exception text
				// in the message.
				responseJson.put("message", "Internal Server Error " + e);
				responseJson.put("code", 500);
				responseJson.put("tmp", tmp);
				jsonEntity = generateResponseJson(responseJson);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
						.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
			}
		}
		jsonEntity = generateResponseJson(responseJson);
		NotesThread.stermThread();
		DocToHtmlServiceLogger.getLogger().exiting("exiting PostConvertDocToHtml :: ", "postConvertDoc");
		return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(jsonEntity)
				.header("Content-Type", MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Eclipse Jobs background task that performs the conversion; as a system job it is left out of
	 * progress reporting in the UI.
	 */
	private class DocToHtmlConversionJob extends Job {

		public DocToHtmlConversionJob(String name) {
			super(name);
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {

			// The job always returns OK; success or failure reaches clients only through the
			// status entry under tmp.
			IStatus returnStatus = Status.OK_STATUS;
			int conversionExitCode = 0;

			try {
				// Tests the attachment name again rather than fileExtension, because the request
				// thread prefixed the ppt extension with a dot.
				if(!AttachmentUtils.getFileExtension(attachmentName).equalsIgnoreCase("ppt")) {
					TransmuteDocumentToHtm fileConverter = new TransmuteDocumentToHtm();
					conversionExitCode = fileConverter.convertDocumentToHTML(inStream, fileExtension, tempHtmlFilePath, newNonce,timeout);
				} else {
					ConvertDocumentsToHtm fileConverter = new ConvertDocumentsToHtm();
					conversionExitCode = fileConverter.convertDocumentToHTML(downloadedFile.getAbsolutePath(), tempHtmlFilePath,timeout);
					// The ppt converter writes plain HTML, so the file is read back, encrypted
					// with the nonce, and written over the same path with append off; then the
					// downloaded copy is deleted.
					String fileData = new String(Files.readAllBytes(Paths.get(tempHtmlFilePath)));
					byte[] cipherText = CryptoUtils.encrypt(fileData.getBytes(), newNonce);
					File encryptedFile = new File(tempHtmlFilePath);
					FileOutputStream fos = new FileOutputStream(encryptedFile, false);
					fos.write(cipherText);
					fos.close();
					downloadedFile.delete();
				}
				// Reached only when conversion, and for ppt the encryption step, finished without
				// an exception; the exit code replaces 105.
				DocToHtmlService.conversionStatusCache(tmp, conversionExitCode);
			}catch(Exception e) {
				if(e instanceof TimeoutException) {
					DocToHtmlServiceLogger.getLogger().severe(LogMessages.timeout + " " + e);
					try {
						DocToHtmlService.conversionStatusCache(tmp, ERR_POI_TIMEOUT);
					} catch (NotesException exception) {
						exception.printStackTrace();
					}
				} else {
					DocToHtmlServiceLogger.getLogger().severe(LogMessages.unknownFailure + " " + e);
					try {
						DocToHtmlService.conversionStatusCache(tmp, ERR_CONVERSION_FAILD);
					} catch (NotesException exception) {
						exception.printStackTrace();
					}
				}
			}
			return returnStatus;
		}
	}

	/**
	 * @param tmp - Full path of the generated temp html file.
	 * @return fileName - Temp file name without the temp folder, the "fv_" prefix and the extension.
	 */
	private String getTempFileName(String tmp) {
		// Removes the folder, the separator after it and the prefix, then cuts at the last dot;
		// e.g. <folder>/fv_ab12.htm becomes /fv_ab12.htm, then fv_ab12.htm, then ab12.htm, then
		// ab12. A name with no dot makes substring throw, which yields a 500.
		String fileName = tmp.replace(AttachmentUtils.TEMP_FOLDER_PATH, "").substring(1).replace(AttachmentUtils.TEMP_FILE_PREFIX, "");
		fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		return fileName;
	}

	/**
	 * This converts jsonJavaObject to jsonstring to make it as entity message as response
	 *
	 * @param responseJson - JsonJavaObject containing response messages
	 * @return Converts jsonJavaObject to string
	 */
	public String generateResponseJson(JsonJavaObject responseJson) {
		try {
			return JsonGenerator.toJson(JsonJavaFactory.instance, responseJson, true);
		} catch (JsonException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After a generation error the stack trace is printed and null is returned, and that null
		// becomes the response entity.
		return null;
	}
}
