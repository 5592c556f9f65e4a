// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

/** Result of an authorization refresh: the response on success, the error otherwise. */
public class AuthorizationEvent {
    private final JSONObject response;
    private final String error;

    public AuthorizationEvent(JSONObject response, String error) {
        this.response = response;
        this.error = error;
    }

    public boolean isSuccess() { return error == null; }
    public JSONObject getResponse() { return response; }
    public String getError() { return error; }
}
