package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.kotlin.TransistorToken

/**
 * Typed view over the SDK config's editor. Values go straight to the editor; they are written
 * when whoever opened the editor commits it.
 */
class ConfigEditor(private val editor: TSConfig.Editor) {

    var trackingMode: TrackingMode
        get() = TrackingMode.fromValue(editor.trackingMode)
        set(value) {
            editor.setTrackingMode(value.value)
        }

    /** Null clears the token. */
    var transistorAuthorizationToken: TransistorToken?
        get() = editor.transistorAccessToken?.let {
            TransistorToken(it, editor.transistorRefreshToken.orEmpty(), editor.transistorExpires ?: -1L)
        }
        set(value) {
            editor.setTransistorToken(value?.accessToken, value?.refreshToken, value?.expires)
        }
}
