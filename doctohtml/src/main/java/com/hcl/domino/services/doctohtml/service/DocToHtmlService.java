package com.hcl.domino.services.doctohtml.service;

import com.hcl.domino.services.doctohtml.logger.DocToHtmlServiceLogger;
import com.hcl.domino.services.doctohtml.resources.GetConfigResource;
import com.hcl.domino.services.doctohtml.resources.GetConvertDocToHtmlPreview;
import com.hcl.domino.services.doctohtml.resources.GetConvertDocToHtmlStatus;
import com.hcl.domino.services.doctohtml.resources.PostConvertDocToHtml;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.SystemCache;
import com.ibm.domino.das.service.RestService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * This class will contain methods to act as storage to store nonce and tmpfile name as a Cache
 */
public class DocToHtmlService extends RestService {

	/**
	 * Standard URL path segments
	 */
	public static final String PATH_SEGMENT_DOCTOHTML = "transmute";

	/**
	 * The nonce access parameter
	 */
	public static final String PARAM_NONCE = "nonce";

	/**
	 * storage is a big map with key is user name and value is a nonce.
	 */
	private static SystemCache sessionCache;

	/**
	 * tmpFileNonceCache is a big map with key is tmpfile name and value is a nonce
	 */
	private static SystemCache tmpFileNonceCache;

	/**
	 * docConversionStatusCache is a big map with key is tmpfile name and value will be temperorily conversion status code
	 */
	private static SystemCache docConversionStatusCache;

	/**
	 * Used only when each cache is first created. Changing it later does not resize caches that
	 * already exist.
	 */
	private static int sessionCacheSize = 20;

	private static final Logger logger = Logger.getLogger("DOCTOHTMLSERVICE");

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.domino.das.service.RestService#getClasses()
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// These are the JAX-RS resources served by this service.
		Set<Class<?>> classes = new HashSet<Class<?>>();

		DocToHtmlServiceLogger.getLogger().fine("Adding DocToHtml setup resources..");
		classes.add(PostConvertDocToHtml.class);
		classes.add(GetConfigResource.class);
		classes.add(GetConvertDocToHtmlStatus.class);
		classes.add(GetConvertDocToHtmlPreview.class);
		return classes;
	}

	/**
	 * Get a server-generated nonce for current login user
	 *
	 * @param session  the Domino API session
	 * @return the nonce
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static String getNonce(Session session) throws NotesException {

		String nonce = null;
		String user  = session.getEffectiveUserName();
		try {
			sessionCache = getUserSessionCache();
			if ( sessionCache != null ) {
				synchronized (sessionCache) {
					nonce = (String)sessionCache.get(user);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// A new nonce is also created when the lookup threw, since the exception is swallowed
		// above.
		if(nonce==null) {
			nonce = createNonce(session);
		}
		logger.info("getNonce: "+user);
		return nonce;
	}

	/**
	 * create a new nonce for current user
	 *
	 * @param session the Domino API session
	 * @return nonce the nonce
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static String createNonce(Session session) throws NotesException {

		String user  = session.getEffectiveUserName();
		// There is one nonce per effective user name. Putting a new one replaces the old, so
		// clients running as the same user share, and invalidate, each other's nonce.
		String nonce = UUID.randomUUID().toString();
		sessionCache = getUserSessionCache();
		if ( sessionCache != null ) {
			synchronized (sessionCache) {
				sessionCache.put(user, nonce);
				logger.info("createNonce: "+user);
			}
		}
		return nonce;
	}

	/**
	 * Caches the generated tmp file name with nonce
	 *
	 * @param tmpName
	 * @param userNonce
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static void cacheTmpFileNonce(String tmpName, String userNonce) throws NotesException {

		tmpFileNonceCache = getTmpfileNonceCache();
		if ( tmpFileNonceCache != null ) {
			synchronized (tmpFileNonceCache) {
				tmpFileNonceCache.put(tmpName, userNonce);
				logger.info("tmpFileNonceCache: "+tmpName);
			}
		}
	}

	/**
	 * Caches the conversion status code for the generated tmp file name
	 *
	 * @param tmpName
	 * @param conversionCode
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static void conversionStatusCache(String tmpName, int conversionCode) throws NotesException {

		// Each tmp id holds a single status. Every write replaces the previous code for that id.
		docConversionStatusCache = getDocConversionStatusCache();
		if ( docConversionStatusCache != null ) {
			synchronized (docConversionStatusCache) {
				docConversionStatusCache.put(tmpName, conversionCode);
				logger.info("docConversionStatusCache: "+tmpName+conversionCode);
			}
		}
	}

	/**
	 * Created lazily with sessionCacheSize. All three caches are built the same way with the same
	 * name "session store".
	 */
	protected static synchronized SystemCache getUserSessionCache() {
		if(sessionCache==null) {
			sessionCache = new SystemCache("session store", sessionCacheSize );
			logger.info("getUserSessionCache");
		}
		return sessionCache;
	}

	/**
	 * @return - Returns the existing temp file name to nonce map or creates a new map and returns
	 */
	public static synchronized SystemCache getTmpfileNonceCache() {
		if(tmpFileNonceCache==null) {
			tmpFileNonceCache = new SystemCache("session store", sessionCacheSize );
			logger.info("tmpFileNonceCache");
		}
		return tmpFileNonceCache;
	}

	/**
	 * @return - Returns the existing temp file name to status map or creates a new map and returns
	 */
	public static synchronized SystemCache getDocConversionStatusCache() {
		if(docConversionStatusCache==null) {
			docConversionStatusCache = new SystemCache("session store", sessionCacheSize );
			logger.info("docConversionStatusCache");
		}
		return docConversionStatusCache;
	}

	/**
	 * remove nonce from the storage. next time when user asks for the nonce, impl will create
	 * a new for the user
	 *
	 * @param session the Domino API session
	 * @param nonce  nonce to be deleted
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static void deleteNonce(Session session, String nonce ) throws NotesException {

		String user  = session.getEffectiveUserName();
		sessionCache = getUserSessionCache();
		if(sessionCache!=null) {
			synchronized (sessionCache) {
				sessionCache.remove(user);
				logger.info("deleteNonce: "+user);
			}
		}
	}

	/**
	 * remove the tmp file entry from the tmp file nonce cache
	 *
	 * @param fileName tempfile name
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static void deleteEntryTmpFileNonceCache(String fileName) throws NotesException {

		tmpFileNonceCache = getTmpfileNonceCache();
		if(tmpFileNonceCache!=null) {
			synchronized (tmpFileNonceCache) {
				tmpFileNonceCache.remove(fileName);
				logger.info("deleteEntryTmpNonceCache: "+fileName);
			}
		}
	}

	/**
	 * remove the tmp file entry from the conversion status cache
	 *
	 * @param fileName tempfile name
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static void deleteEntryConversionStatusCache(String fileName) throws NotesException {

		docConversionStatusCache = getDocConversionStatusCache();
		if(docConversionStatusCache!=null) {
			synchronized (docConversionStatusCache) {
				docConversionStatusCache.remove(fileName);
				logger.info("docConversionStatusCache: "+fileName);
			}
		}
	}

	/**
	 * Check if nonce exists in the session for the given user
	 *
	 * @param session the Domino API session
	 * @param nonce nonce to be checked
	 * @return true if the given nonce matches the cached nonce of the user
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static boolean checkNonceExists(Session session, String nonce) throws NotesException {

		String user  = session.getEffectiveUserName();
		String val = null;
		boolean valueExists = false;
		try {
			sessionCache = getUserSessionCache();
			if ( sessionCache != null ) {
				synchronized (sessionCache) {
					val = (String)sessionCache.get(user);
				}
				// Returns false when the user has no cached nonce, when the given nonce differs or
				// is null, or when the lookup threw.
				if ( val != null ) {
					if ( StringUtil.equals(val, nonce)) {
						valueExists = true;
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return valueExists;
	}

	/**
	 * @param tempFileName tmp file name
	 * @return TempFileNonce cache value using the key tempFileName
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static String getEntryTmpFileNonceCache(String tempFileName) throws NotesException {

		String val = null;
		try {
			tmpFileNonceCache = getTmpfileNonceCache();
			if(tmpFileNonceCache!=null) {
				synchronized (tmpFileNonceCache) {
					val = (String)tmpFileNonceCache.get(tempFileName);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returns null when the tmp id is not cached or the lookup failed.
		return val;
	}

	/**
	 * @param tmpFileName tmp file name
	 * @return docConversionStatusCache cache value using the key tempFileName
	 * @throws NotesException in the event a Domino API error occurs
	 */
	public static int getEntryConversionStatusCache(String tmpFileName) throws NotesException {

		// A missing entry and a stored 0 both return 0, so callers cannot tell them apart.
		int val = 0;
		try {
			docConversionStatusCache = getDocConversionStatusCache();
			if(docConversionStatusCache !=null) {
				synchronized (docConversionStatusCache) {
					// A missing entry throws a NullPointerException on unboxing; it is caught below and 0 is returned
					val = (int)docConversionStatusCache.get(tmpFileName);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * @return - sessionCacheSize. Default is 20.
	 */
	public static int getSessionCacheSize() {
		return sessionCacheSize;
	}

	/**
	 * This method is to set sessionCacheSize
	 *
	 * @param size
	 */
	public static void setSessionCacheSize( int size ) {
		// Affects only caches created after this call.
		sessionCacheSize = size;
	}
}
