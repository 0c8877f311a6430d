/*
 * Event that names one of three fingerprint steps. Its Response repeats that step and adds an
 * outcome and, optionally, credentials.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.model.Credentials;

public class InitFingerprint {

	public EventType type;

	public InitFingerprint(EventType eventType) {
		this.type = eventType;
	}

	/**
	 * Each step is sent in the request and copied into the Response, so a receiver can tell which
	 * step an answer belongs to.
	 */
	public static enum EventType {
		INIT_KEY,
		INIT_ENCRYPT,
		INIT_DECRYPT
	}

    public static class Response {

        /**
         * Outcome of a step; receivers branch on this value.
         */
        public enum ResponseType {
            SUCCEEDED,
            FAIL,
            TOO_MANY_ATTEMPTS,
            ERROR,
            CANCEL
        }

        public EventType type;
        public ResponseType response;
        public Credentials credentials;

        /**
         * Leaves response and credentials null, so null checks are needed on both.
         */
        public Response(EventType type) {
            this.type = type;
        }

        public Response(EventType type, ResponseType response) {
            this.type = type;
            this.response = response;
        }

        /**
         * Only this constructor sets credentials; the other two leave it null.
         */
        public Response(EventType type, ResponseType response, Credentials credentials) {
            this.type = type;
            this.response = response;
            this.credentials = credentials;
        }
    }

}
