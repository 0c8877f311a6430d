/*
 * Holds only a Response with an Integer error code; the outer class has no fields.
 */
package com.elrilio.android.model.eventbus;

public class RemovePin {

    public static class Response {
        public Integer error;

        public Response(Integer error) {
            this.error = error;
        }
    }

}
