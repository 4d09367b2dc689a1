/*
 * Declares the operations a TOTP setup page needs for one user: create, delete, list and count
 * labelled device configs, and check a token against one of them. It also reads the config's
 * limits, token length, redirect URL and scratch-code settings. Most calls can fail with
 * ModelException.
 */
package com.hcl.domino.services.totp.model;

import com.ibm.commons.util.io.json.JsonException;
import com.ibm.domino.commons.model.ModelException;

import java.io.IOException;
import java.util.ArrayList;

public interface ITOTPSetupHelper {
	
	public boolean hasConfig(String label) throws ModelException;
	
	public boolean canUserOptOut();
	
	public void createConfig(String label) throws Exception;
	
	public void deleteConfig(String label) throws Exception;
	
	public String getURI(String label) throws ModelException;
	
	public void loadConfigs() throws ModelException;
	
	public String getConfigNames() throws ModelException;
	
	/**
	 * Each element describes one device label together with whether it is valid.
	 */
	public ArrayList<Object> getConfigLabelsWithState() throws ModelException, JsonException, IOException, InterruptedException;
	
	public int getDeviceCount() throws ModelException;
	
	public int getDeviceLimit() throws ModelException; 
	
	public int getTokenLength() throws ModelException;
	
	public boolean isTokenValid(String token, String label) throws Exception;
	
	public String getRedirectionURL() throws ModelException;
	
	public void resetScratchCodes() throws Exception;
	
	public String getScratchCodes();
	
	public void setCurrConfigLabel(String label);

	public boolean isScratchCodesEnabled() throws ModelException;

	public boolean isScratchCodesEmailEnabled() throws ModelException;

}
