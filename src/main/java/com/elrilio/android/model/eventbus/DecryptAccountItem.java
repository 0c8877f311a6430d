/*
 * Event that carries an AccountItem to decrypt, answered by a Response that holds either an error
 * code or the resulting item.
 */
package com.elrilio.android.model.eventbus;

public class DecryptAccountItem {

	public AccountItem accountItem;

	public DecryptAccountItem(AccountItem accountItem) {
		this.accountItem = accountItem;

	}

	public static class Response {
		public Integer error;
		public AccountItem accountItem;

		/**
		 * Each Response constructor sets only one field and leaves the other null, so the null
		 * field shows which case was returned.
		 */
		public Response(Integer error) {
			this.error = error;
		}

		public Response(AccountItem accountItem) {
			this.accountItem = accountItem;
		}
	}

}
