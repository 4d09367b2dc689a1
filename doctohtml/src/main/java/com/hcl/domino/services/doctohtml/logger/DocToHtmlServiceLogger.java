package com.hcl.domino.services.doctohtml.logger;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

import java.util.logging.Logger;

/**
 * The main object of the logger
 * 
 */
public class DocToHtmlServiceLogger {
	/**
	 * The DocToHTML Service loggers.
	 * 
	 * 
	 */
	public static final LogMgr DOCTOHTML_SERVICE_LOGGER = Log.load("com.hcl.domino.services.doctohtml");
	
	/**
	 * No instances; the logger is reached only through the static members.
	 */
	private DocToHtmlServiceLogger() {
		
	}
	/**
     * Returns a Logger instance for use by the DocToHTML service.
     *
     * @return The DocToHTML logger.
     */
	public static Logger getLogger() {
		// Every call returns the logger of the one LogMgr loaded for
		// "com.hcl.domino.services.doctohtml", so all classes log to the same place.
		return DOCTOHTML_SERVICE_LOGGER.getLogger();
	}
}
