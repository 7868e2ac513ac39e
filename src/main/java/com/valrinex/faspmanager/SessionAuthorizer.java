package com.valrinex.faspmanager;

/**
 * Interface to define an object that is responsible for authorizing file
 * transfers based on the session or transfer information supplied.
 */
public interface SessionAuthorizer {

	/**
	 * Determine if the session should be allowed to complete successfully.
	 * 
	 * @param transferInfo
	 * @return     true if the given arguments are acceptable to allow the operation, and false otherwise
	 */
	boolean authorizationRequest(SessionStats transferInfo);
	

}
