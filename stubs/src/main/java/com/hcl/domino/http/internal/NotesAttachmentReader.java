package com.hcl.domino.http.internal;

import com.ibm.domino.napi.NException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Stand-in for the host's attachment reader. A database is a folder under the host setting
 * host.dataDir (default "data"), a document is a sub-folder named by its UNID, and an attachment
 * is a file in it.
 */
public class NotesAttachmentReader {

	public static InputStream getAttachmentObjectStream(String userName, String path, String unid, String attachmentName, int errID) throws Exception {
		File file = new File(new File(System.getProperty("host.dataDir", "data"), path), unid + File.separator + attachmentName);
		if (!file.isFile()) {
			throw new NException(errID, "Attachment not found: " + attachmentName);
		}
		return new FileInputStream(file);
	}
}
