/*
 * Request holding an id, a key and a message. Its Response echoes the id so each reply can be
 * matched to its request, and holds either a result message or the Exception raised.
 */
package com.elrilio.android.model.eventbus;

public class DecryptSjcl {

	public String message;
	public String key;
	public String id;

    /**
     * Parameter order is id, key, message, which differs from the field order; swapping two
     * strings here still compiles.
     */
    public DecryptSjcl(String id, String key, String message) {
        this.message = message;
        this.key = key;
        this.id = id;
    }

    public static class Response {

        public String id;
        public String message;
        public Exception error;

        public Response(String id, Exception error) {
            this.error = error;
            this.id = id;
        }
        /**
         * Leaves error null; the other constructor leaves message null.
         */
        public Response(String id, String message) {
            this.message = message;
            this.id = id;
        }
    }

}
