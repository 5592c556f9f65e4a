// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.adapter.callback;

/** Outcome of an operation that yields no value. */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
