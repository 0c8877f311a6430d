/*
 * Response event with no payload, so receivers learn only from its type.
 */
package com.elrilio.android.model.eventbus;

public class DecryptAndSavedPendingStoredAccounts {

	public static class Response {

		public Response() {

		}
	}

}
