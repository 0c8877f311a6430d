/*
 * Event that carries one or more AccountItem objects to save, always in its own LinkedList.
 */
package com.elrilio.android.model.eventbus;

import java.util.Collection;
import java.util.LinkedList;

public class SaveUrlsToDatabase {

	public LinkedList<AccountItem> accountItemsList = new LinkedList<AccountItem>();

	public SaveUrlsToDatabase(AccountItem accountItem) {
		this.accountItemsList.add(accountItem);
	}

	/**
	 * addAll copies the elements into this object's own list, so later changes to the caller's
	 * collection don't reach it; a null collection throws NullPointerException.
	 */
	public SaveUrlsToDatabase(Collection<AccountItem> accountItemsList) {
		this.accountItemsList.addAll(accountItemsList);
	}

}
