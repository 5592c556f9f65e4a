// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.event;

/** An HTTP sync response; success means a 2xx status. */
public class HttpEvent {
    private final int status;
    private final String responseText;

    public HttpEvent(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() { return status; }
    public String getResponseText() { return responseText; }
    public boolean isSuccess() { return status >= 200 && status < 300; }
}
