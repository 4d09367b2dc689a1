/*
 * Fetches an attachment from a Notes database through NotesAttachmentReader, either as a raw
 * stream or copied into a file in the system temp directory, and splits attachment names on dots.
 * Both download methods return null when the session is null.
 */
package com.hcl.domino.services.doctohtml.utils;

import com.hcl.domino.http.internal.NotesAttachmentReader;
import com.ibm.domino.napi.c.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import lotus.domino.NotesThread;
import lotus.domino.Session;

public class AttachmentUtils {
	
	public static final String TEMP_FILE_PREFIX = "fv_";
    //Get system temp directory
    public static final String TEMP_FOLDER_PATH = Os.OSGetSystemTempDirectory();
    public static final String HTML_FILE_EXT = ".htm";
    
    
    public static InputStream download(Session session, String path, String unid, String nsfAttachmentFilePath) throws Exception {
        InputStream attachmentStream = null;
        int errID = 100;
		// Each path out, success or failure, calls stermThread to undo this initialization, so the
		// exception is rethrown only after termination.
		NotesThread.sinitThread();
        try{
			if (session != null) {
                attachmentStream = NotesAttachmentReader.getAttachmentObjectStream(session.getEffectiveUserName(), path, unid , nsfAttachmentFilePath,errID );
			}
        }catch(Exception e) {
        	NotesThread.stermThread();
        	throw e;
        }
        NotesThread.stermThread();
        return attachmentStream;
    }
    
    //Download attachment from Notes database and return temp file
    public static File download(Session session, String path, String unid, String nsfAttachmentFilePath, String fileName) throws Exception {
        File tempFile = null;
        int errID = 100;
        
        try {
			if (session != null) {
				String sessionUser = session.getEffectiveUserName();
				
				//Get attachment stream from NSF
				InputStream tempStream = NotesAttachmentReader.getAttachmentObjectStream(sessionUser, path, unid , nsfAttachmentFilePath,errID );
				
				// The name comes from the caller and may contain ".." segments, so it is checked
				// against the temp directory before anything is written.
				File targetFile = new File(TEMP_FOLDER_PATH + "/" +  fileName);
				if (!isInsideTempFolder(targetFile)) {
					if (tempStream != null) {
						tempStream.close();
					}
					// The outer catch wraps this in a plain Exception, so callers see it as the
					// cause.
					throw new IllegalArgumentException("Invalid attachment file name: " + fileName);
				}
				
				try {
	                //Generate temp file in server temp directory
	                tempFile = targetFile;
					//Copy input stream to temp file
					Files.copy(tempStream, tempFile.toPath());
					tempStream.close();
				} catch (Exception e) {
					if (tempStream != null) {
						tempStream.close();
					}
					throw e;
				}
			}
	  
		} catch (Exception e) {
			throw new Exception(e);
		}
		
        return tempFile;
    }
    
    private static boolean isInsideTempFolder(File file) throws IOException {
    	File base = new File(TEMP_FOLDER_PATH + "/").getCanonicalFile();
    	File target = file.getCanonicalFile();
    	// Path.startsWith compares whole name elements. For example, "../x" resolves above the
    	// temp directory and fails, and an empty name resolves to the directory itself and is
    	// rejected by the equals check.
    	return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }
    
    public static String getAttachmentNameOnly(String attachmentFileName) {
    	String[] fileNameArrayTemp = attachmentFileName.split("\\.");
		String attachmentNameOnly = null;
		// Trailing empty strings are dropped by split, so "..." gives an empty array and null.
		if (fileNameArrayTemp.length > 0) {
			attachmentNameOnly = fileNameArrayTemp[0];
		}
		return attachmentNameOnly;
    }
    
    public static String getFileExtension(String attachmentFileName) {
    	String[] fileNameArray = attachmentFileName.split("\\.");
    	String fileExtension = null;
    	if (fileNameArray.length > 0) {
    		//Get file extension from last element
    		fileExtension = fileNameArray[fileNameArray.length - 1];
    	}
		return fileExtension;
    }
}
