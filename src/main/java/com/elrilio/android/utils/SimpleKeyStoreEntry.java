/*
 * Implements KeyStore.Entry with no members of its own, so an instance carries no data.
 */
package com.elrilio.android.utils;

import java.security.KeyStore;

public class SimpleKeyStoreEntry implements KeyStore.Entry {

}
