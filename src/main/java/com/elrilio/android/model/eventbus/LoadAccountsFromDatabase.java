/*
 * Request to load accounts for an id and a url. Its Response carries an error code and a list of
 * AccountItem.
 */
package com.elrilio.android.model.eventbus;

import java.util.LinkedList;

public class LoadAccountsFromDatabase {

	public String id;
	public String url;

	public LoadAccountsFromDatabase(String id, String url) {
		this.id = id;
		this.url = url;

	}

	public static class Response {
		public Integer error;
		/**
		 * Starts empty and is not filled by the constructor, so callers add items after building
		 * the Response.
		 */
		public LinkedList<AccountItem> accountItemsList = new LinkedList<AccountItem>();

		public Response(Integer error) {
			this.error = error;
		}
	}

}
