package com.elrilio.android.model;

/**
 * Login of the web app: the username and its password in plain text.
 */
public class Credentials {

	public String username;
	public String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

}
