/*
 * Request that carries a search string, answered with an error code and a list of matches.
 */
package com.elrilio.android.model.eventbus;

import java.util.LinkedList;

public class SearchUrl {

	public String search;

	public SearchUrl(String search) {
		this.search = search;
	}

	public static class Response {
		public Integer error;
		/**
		 * Starts empty; it is filled after construction.
		 */
		public LinkedList<AccountItem> searchItemsList = new LinkedList<AccountItem>();

		public Response(Integer error) {
			this.error = error;
		}
	}

}
