/*
 * Wraps the native TOTP helper calls for one user name and caches the last TOTPConfig they
 * returned in a field. Read methods load that config lazily through loadConfigs when the cache is
 * null, and fall back to defaults when it is still null. createConfig, deleteConfig, isTokenValid
 * and resetScratchCodes replace the cache with the native result when the call returns. As a
 * result, getURI and getScratchCodes report the state left by the latest such call and should
 * follow it. Failures in the native calls are mostly rethrown as ModelException.
 */
package com.hcl.domino.services.totp.model;

import com.hcl.domino.services.totp.service.TotpService;
import com.hcl.domino.totp.internal.TOTPConfig;
import com.hcl.domino.totp.internal.TOTPSetupHelper;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonJavaObject;
import com.ibm.domino.commons.model.ModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import lotus.domino.NotesException;

public class TOTPSetupHelper_impl implements ITOTPSetupHelper {

	private String username = null;
	/**
	 * Null until loaded, and null again whenever a native call returns null, which makes the lazy
	 * readers reload it.
	 */
	private TOTPConfig config = null;
	private boolean isValidated = false;
	private String currConfigLabel = null;
	
	/**
	 * Only stores the name; no native call is made until a method needs the config.
	 */
	public TOTPSetupHelper_impl(String username) throws NotesException {
		this.username = username;
	}
	
	public boolean hasConfig(String label) throws ModelException {
		
		try {
			if(	label == null )
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().finest("<hasConfig> label is: " + label);
		}
		catch(Exception ex) {
			throw new ModelException("<hasConfig> label is null", ex);
		}
		
		if( config == null ) {
			
			loadConfigs();
		}
		
		// Matches each stored label exactly and case-sensitively; for example, "Phone" against
		// {"phone","Phone"} returns true on the second label.
		if( config != null ) {
			String[] labels = config.getLabels();
			for( int i = 0; i < labels.length; i++ ) {
				if( label.compareTo(labels[i]) == 0 )
					return true;
			}
			return false;
		}
		return false;
	}

	public boolean canUserOptOut() {
		return isValidated;
	}
	
	/**
	 * Wrapper for the createConfig napi method.
	 * Creates a new config with the given label for the user.
	 */

	public void createConfig(String label) throws Exception {
		
		try {
			if(	label == null )
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().finest("<createConfig> label is: " + label);
		}
		catch(Exception ex) {
			throw new ModelException("<createConfig> label is null", ex);
		}
		
		try {		
			// If this call throws, the assignment never happens, so config keeps its earlier value
			// and the severe log below is written only when that earlier value was null.
			config = TOTPSetupHelper.createConfig( username, label );
		} catch (Exception ex) {
			if( config == null ) {
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
						"<createConfig> calling napi function createConfig for username: " + username + " label: " + label);
			}
			throw new ModelException("<createConfig> returned error", ex);
		}
	}
	
	/**
	 * Delete TOTP Option
	 * Calls deleteConfig with the specified label
	 * @throws Exception 
	 */
	
	public void deleteConfig(String label) throws Exception {
		
		try {
			if(	label == null )
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe("<deleteConfig> label is: " + label);
		}
		catch(Exception ex) {
			throw new ModelException("<deleteConfig> label is null", ex);
		}
		
		try {
			// As in createConfig, the returned config replaces the cache only when the call
			// returns normally.
			config = TOTPSetupHelper.deleteConfig(username, label);
				
		} catch(Exception ex) {
			if( config == null ) {
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
						"<deleteConfig> calling napi function deleteConfig to delete label for username: " + username + " label: " + label);
			}
			throw new ModelException("<deleteConfig> returned error", ex);
		}		
	}
	
	public void setCurrConfigLabel(String label) {
		this.currConfigLabel = label;
	}
	
	public String getCurrConfigLabel() {
		return (this.currConfigLabel);
	}
	

	 public String getURI(String label) throws ModelException
	 {
		 String uri = null;
		 
		 try {
			 
			 // The label argument is not used; the URI comes from the cached config, so this must
			 // follow a call that set it, such as createConfig. If config is null, the exception
			 // is caught and rethrown as ModelException.
			 uri = config.getURI();
			 
		 } catch(Exception ex) {
			 if( uri == null  ) {
				 TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
						 "<getURI> URI is null.");
			 }
			 throw new ModelException("<getURI> returned error", ex);
		 }
		 return config.getURI();
	 }
	
	
	/**
	 * Retrieves the TOTP Configuration for the user
	 *  But it does not return any value, just loads up the
	 *  config object in the bean for future use. 
	 *  
	 * @throws ModelException 
	 */
	
	public void loadConfigs() throws ModelException {
		
		String names = "";
		
		try {

			
			config = TOTPSetupHelper.getConfig(username);
			
			// names is filled only when FINEST logging is enabled, and it is read only by the
			// error message in the catch block.
			if( TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().isLoggable( Level.FINEST )  &&
					config != null ) {
				
				String[] labels = config.getLabels();
				
				if( labels != null ) {
					for( int i = 0; i < labels.length; i++ ) {
						if( names != "" ) {
							names = names + "\n";
						}
						names = names + labels[i];
					}
				}
			}
			
		} catch (Exception ex) {
			TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
					"<getConfig> calling napi function getConfig for username: " + username + " Config Names Are: " + names);
			throw new ModelException("<getConfig> returned error", ex);
		}
	}
	
	public String getConfigNames() throws ModelException {
		String names = "";
		
		if( config == null )
			loadConfigs();
		
		if( config != null ) {
			String[] labels = config.getLabels();
			
			if( labels != null ) {
				for( int i = 0; i < labels.length; i++ ) {
					// Joins the labels with a newline before every label after the first; for
					// example, {"phone","tablet"} gives "phone\ntablet", and an absent config or
					// label array gives "".
					if( names != "" ) {
						names = names + "\n";
					}
					names = names + labels[i];
				}
			}
		}
		
		return names;
	}
	
	/**
	 * Returns each config label with its validity; only the last
	 * config can be marked invalid.
	 */
	
	public ArrayList<Object> getConfigLabelsWithState() throws ModelException, JsonException, IOException, InterruptedException {
		
		ArrayList<Object> result = new ArrayList<Object>();
		
		if( config == null )
			loadConfigs();
		
		if( config != null ) {
			String[] labels = config.getLabels();
			
			if( labels != null ) {
				for( int i = 0; i < labels.length; i++ ) {
					JsonJavaObject obj = new JsonJavaObject();
					
					
					// Only the last label consults isLastConfigInvalid; for example, {"a","b","c"}
					// with that flag set yields valid true for a and b and false for c, each
					// object also carrying deviceName.
					if( i < labels.length - 1 ) {
						obj.put("valid", true);
						obj.put("deviceName", labels[i]);
					}
					
					if(i == labels.length - 1) {	
						if( config.isLastConfigInvalid() ) {
							obj.put("valid", false);
							obj.put("deviceName", labels[i]);
						}
						else {
							obj.put("valid", true);
							obj.put("deviceName", labels[i]);
						}						
					}				
					
					result.add(obj);
				}				
			}
		}
		
		return result;
	}
	
	
	public int getDeviceCount() throws ModelException {
		String names = getConfigNames();
		
		// The count comes from splitting the joined names, so "phone\ntablet" gives 2. The empty
		// check is needed because "".split("\n") returns a one-element array.
		if(names.length() == 0)
			return 0;

		String sname[] = names.split("\n");
		
		if(sname != null)
			return sname.length;
		
		return 0;
	}
	
	
	/*
	 * Returns 3 if the config wasnt loaded.
	 */
	
	public int getDeviceLimit() throws ModelException {
		int result = 3;
		
		if( config == null )
			loadConfigs();
		
		if( config != null ) {
			
			// Once a config is loaded, its own maximum is used as is.
			result = config.getMaxAllowedConfigs();
		}
		
		return result;
	}
	
	/*
	 * is scratch codes enabled boolean function
	 */
	
	public boolean isScratchCodesEnabled() throws ModelException {
		
		if( config == null )
			loadConfigs();
		
		// Returns false when no config could be loaded.
		return ( config != null && config.isScratchCodesEnabled() );
		
	}
	
	/*
	 * is Scratch Codes Email Enabled: email scratch codes
	 */
	
	public boolean isScratchCodesEmailEnabled() throws ModelException {
		
		if( config == null )
			loadConfigs();
		
		return ( config != null && config.isScratchCodesEmailEnabled() );
		
	}
		
	
	/*
	 * Returns 6 if the config wasnt loaded.	
	 */
	
	public int getTokenLength() throws ModelException {
		int tokenLength = 6;
		
		if( config == null )
			loadConfigs();
		
		if( config != null ) {
			// The digit count arrives as a string and is parsed as a decimal int; for example, "8"
			// gives 8.
			tokenLength = Integer.parseInt(config.getDigits());
		}
		
		return tokenLength;
	}
	
	public boolean isTokenValid(String token, String label) throws Exception {
		
		boolean returnFlag = true;
		
		try {
			if(	token == null )
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe("<validateToken> token is: " + token);
		}
		catch(Exception ex) {
			throw new ModelException("<validateToken> token is null", ex);
		}
		
		
		if( config == null ) {
			loadConfigs();
		}
		
		// The validation result replaces the cache even after loadConfigs. A null result makes
		// this return false and leaves config null, so the next lazy reader reloads it. Exceptions
		// from this native call propagate without being wrapped.
		config = TOTPSetupHelper.validateConfig(username, label, token);
		
		if( config == null  ) {
			
			returnFlag = false;
			TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
					"<validateToken> calling napi function validateToken for username: " + username + " label: " + label);
		}	
		
		return returnFlag;
	}
	
	/**
	 * Get Redirection URL
	 */
	
	public String getRedirectionURL() throws ModelException {
		
		if( config == null )
			loadConfigs();
		
		// The value is null when no config could be loaded or the config holds no redirect URL;
		// the null is only logged and then returned.
		String redirectURL = config != null ? config.getRedirectURL() : null;

		try {
			if( redirectURL == null  )
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe("<getRedirectionURL> Redirect URL is: " + redirectURL );
		}
		catch(Exception ex) {
			throw new ModelException("<getRedirectionURL> URL is null", ex);
		}
		
		return redirectURL;
	}
	
	/**
	 * Resets the scratch codes by calling deleteConfig without a label.
	 */
	
	public void resetScratchCodes() throws ModelException {
				
		try {
			// The returned config is kept in the cache, and getScratchCodes reads the new codes
			// from it.
			config = TOTPSetupHelper.deleteConfig(username, null);
				
		} catch(Exception ex) {
			if( config == null ) {
				TotpService.TOTPSETUP_SERVICE_LOGGER.getLogger().severe(
						"<deleteConfig> calling napi function deleteConfig to reset scratch codes for username: " + username);
			}
			throw new ModelException("<deleteConfig> returned error", ex);
		}		
			return;
	}
	
	
	public String getScratchCodes() {		
			// Reads only the cached config without loading, so codes appear only after a call such
			// as resetScratchCodes has filled the cache; otherwise, or when the codes are null, it
			// returns "".
			if( config != null ) {
				
				String codes = config.getScratchCodes();
				
				if(codes == null) {
					codes = "";
				}
				
					return codes;
			}	
		
		return "";
	}
	
}
