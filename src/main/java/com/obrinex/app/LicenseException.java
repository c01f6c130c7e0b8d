/*
 * Server exception for license failures; the no-argument form wraps an empty Response.
 */
package com.obrinex.app;

import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;

public class LicenseException extends ServerException {

	public LicenseException() {
		super(new Response());
	}

	public LicenseException(Response response, String message) {
		super(response, message);
	}

}
