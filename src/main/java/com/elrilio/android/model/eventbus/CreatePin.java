/*
 * Event asking for a PIN to be stored together with credentials. Its Response carries only an
 * Integer error code, set once in the constructor.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class CreatePin {

	public String pin;

	public Credentials credentials;

	public CreatePin(String pin, Credentials credentials) {
		this.pin = pin;
		this.credentials = credentials;
	}

	public static class Response {
		public final Integer error;
		public Response(Integer error) {
			this.error = error;
		}
	};

}
