/*
 * Event that carries a PIN to be checked. Its Response returns an Integer error and, when built
 * with the two-argument constructor, the matching credentials.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class CheckPin {

	public String pin;

	public CheckPin(String pin) {
		this.pin = pin;
	}

    public static class Response {
        public Integer error;
        public Credentials credentials;

        /**
         * Leaves credentials null, so receivers must check for null before using credentials.
         */
        public Response(Integer error) {
            this.error = error;
            this.credentials = null;
        }
        public Response(Integer error, Credentials credentials) {
            this.error = error;
            this.credentials = credentials;
        }
    }
}
