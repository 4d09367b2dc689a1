/*
 * Serves the TOTP setup REST resources and keeps one nonce per session in a shared, bounded
 * SystemCache keyed by the session's toString() value. getNonce returns the cached nonce for a
 * session or makes and stores a new one; checkNonceExists compares a supplied value with the
 * cached one; deleteNonce drops the session's entry. Each nonce method fetches the cache through
 * getUserSessionCache, which builds it on first use, and locks on the cache while reading or
 * writing it.
 */
package com.hcl.domino.services.totp.service;

import com.hcl.domino.services.totp.resources.GetConfigDeviceResource;
import com.hcl.domino.services.totp.resources.GetConfigResource;
import com.hcl.domino.services.totp.resources.GetDeviceResource;
import com.hcl.domino.services.totp.resources.PostDeviceLabelResource;
import com.hcl.domino.services.totp.resources.PostScratchCodesResource;
import com.hcl.domino.services.totp.resources.PutDeviceLabelValidatedResource;
import com.hcl.domino.services.totp.resources.RootResource;
import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.SystemCache;
import com.ibm.domino.das.service.RestService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import lotus.domino.NotesException;
import lotus.domino.Session;

public class TotpService extends RestService {

	public static final LogMgr TOTPSETUP_SERVICE_LOGGER = Log.load("com.hcl.domino.services.totp"); //$NON-NLS-1$
	public static final String PATH_SEGMENT_TOTPSETUP = "totp"; //$NON-NLS-1$
	public static final String LABEL = "label"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_CONFIG = "config"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_DEVICE = "device"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_CONFIGDEVICE = "configs"; //$NON-NLS-1$
	public static final String HEADER_NAME = "X-Query-Name"; //$NON-NLS-1$
	public static final String PARAM_NONCE = "nonce"; //$NON-NLS-1$
	public static final String PARAM_CODE = "code"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_DEVICELABEL = "device/{label}"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_SCRATCHCODES = "scratchcodes"; //$NON-NLS-1$
	public static final String PATH_SEGMENT_TOKEN_VALIDATED = "device/{label}/validated"; //$NON-NLS-1$
	public static final int ERR_NONCE_MISSING_INCORRECT = 0;
	public static final int ERR_ERRONEOUS_INPUT = 1;
	public static final int ERR_WRONG_MFA_CODE = 2;	
	/**
	 * Shared by all sessions; built lazily, and each nonce method reassigns it from
	 * getUserSessionCache.
	 */
	private static SystemCache sessionCache;
	/**
	 * Read only when the cache is first built, so it sets the entry limit, 20 by default.
	 */
	private static int sessionCacheSize = 20;
	private static final Logger logger = Logger.getLogger("TOTPSETUPSERVICE");

	/** Returns the resource classes served by this service */
	@Override
	public Set<Class<?>> getClasses() {
		// A fresh set is built on every call, so callers can't alter a shared set.
		Set<Class<?>> set = new HashSet<Class<?>>();
		
		TOTPSETUP_SERVICE_LOGGER.getLogger().fine("Adding totp setup resources."); //$NON-NLS-1$
		
		set.add(GetConfigResource.class);
		set.add(GetDeviceResource.class);
		set.add(GetConfigDeviceResource.class);
		set.add(RootResource.class);
		set.add(PostScratchCodesResource.class);
		set.add(PostDeviceLabelResource.class);
		set.add(PutDeviceLabelValidatedResource.class);
		
		return set;
	}
	
	public static String getNonce(Session sess) throws NotesException{
		String nonce = null;
		// The key is the session's string form, so two sessions with the same string would share
		// one nonce.
		String sessionKey = sess.toString();
		try {
			sessionCache = getUserSessionCache();
			if (sessionCache != null) {
				synchronized (sessionCache) {
					nonce = (String) sessionCache.get(sessionKey);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// A miss, either no entry yet or an entry the bounded cache has dropped, yields a new
		// nonce that replaces any entry for this key.
		if (nonce == null) {
			nonce = createNonce(sess);
		}
        logger.info("getNonce: "+sessionKey);
		return nonce;		
	}

	public static String createNonce(Session sess) throws NotesException {
		String sessionKey = sess.toString();
		// A random UUID string, such as 36 characters with hyphens, serves as the nonce.
		String nonce = UUID.randomUUID().toString();
		sessionCache = getUserSessionCache();
		if (sessionCache != null) {
			synchronized (sessionCache) {
				sessionCache.put(sessionKey, nonce);
				logger.info("createNonce: "+sessionKey);
			}
		}
		return nonce;
	}
	
	/**
	 * The class-level lock keeps two first calls from each building a cache.
	 */
	protected static synchronized SystemCache getUserSessionCache() {
		if (sessionCache == null) {
			sessionCache = new SystemCache("session store", sessionCacheSize);
			logger.info("getUserSessionCache");
		}
		return sessionCache;
	}
	
	public static void deleteNonce(Session sess, String nonce) throws NotesException {
		String sessionKey = sess.toString();
		sessionCache = getUserSessionCache();
		if (sessionCache != null) {
			synchronized (sessionCache) {
				// Removes whatever value is stored under this session's key.
				sessionCache.remove(sessionKey);
				logger.info("deleteNonce: "+sessionKey);
			}
		}
	}
	
	public static boolean checkNonceExists(Session sess, String nonce) throws NotesException{
		String sessionKey = sess.toString();
		String cachedNonce = null;
		boolean exists = false;
		try {
			sessionCache = getUserSessionCache();
			if (sessionCache != null) {
				synchronized (sessionCache) {
					cachedNonce = (String) sessionCache.get(sessionKey);
				}
				// With no cached value the result stays false; otherwise the supplied nonce must
				// equal the cached one.
				if (cachedNonce != null)
				{
					if (StringUtil.equals(cachedNonce, nonce)) {
						exists = true;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return exists;		
	}
	
	public static int getSessionCacheSize() {
		return sessionCacheSize;
	}

	/**
	 * Takes effect only if called before the cache is first built; later it doesn't resize the
	 * existing cache.
	 */
	public static void setSessionCacheSize(int cacheSize) {
		TotpService.sessionCacheSize = cacheSize;
	}
}
