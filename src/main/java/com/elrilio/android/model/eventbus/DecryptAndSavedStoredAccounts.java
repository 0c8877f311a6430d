/*
 * Event whose only payload is one input string; it declares no Response type of its own.
 */
package com.elrilio.android.model.eventbus;

public class DecryptAndSavedStoredAccounts {

	public String inputData;

	public DecryptAndSavedStoredAccounts(String inputData) {
		this.inputData = inputData;
	}

}
