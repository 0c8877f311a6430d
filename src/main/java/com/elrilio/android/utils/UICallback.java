/*
 * Base callback whose three callCallback overloads, for String, int and boolean values, each throw
 * UnsupportedOperationException unless a subclass overrides the one it needs.
 */
package com.elrilio.android.utils;

public class UICallback {

    public void callCallback(String value) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void callCallback(int value) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void callCallback(boolean value) {
        throw new UnsupportedOperationException("Not implemented");
    }

}
