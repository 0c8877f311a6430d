/*
 * Event type with no fields; only its class carries meaning to receivers.
 */
package com.elrilio.android.model.eventbus;

public class InitializeMainController {

}
