/*
 * Event that carries a JSON object to decrypt. Its Response holds either the decrypted string or
 * an error code.
 */
package com.elrilio.android.model.eventbus;

import org.json.JSONObject;

public class NativeDataDecrypt {

	public JSONObject dataJson;

	public NativeDataDecrypt(JSONObject dataJson) {
		this.dataJson = dataJson;
	}

    public static class Response {

        public String data;
        public Integer error;

        /**
         * Each constructor sets one field and leaves the other null.
         */
        public Response(Integer error) {
            this.error = error;
        }

        public Response(String decryptedData) {
            this.data = decryptedData;
        }
    }

}
