// Plain stand-in for the geolocation SDK core (the core is not served by any registry; an engine
// would outgrow its callers). It does only the plain work its Kotlin callers rely on.
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/** Receives locations, or an error code when none can be had. */
public interface TSLocationCallback {
    void onLocation(LocationEvent event);

    void onError(Integer error);
}
