/*
 * Saves a Config's six fields under fixed keys in one private preferences file and reads them
 * back. Load returns null until a save has happened, because it first checks for the useEmulators
 * key.
 */
package com.lorvitro.kashmir.voicecall

import android.content.Context

/**
 * Backend settings (emulator switch, host, ports, call recording) persisted in
 * shared preferences.
 */
object BackendConfig {
    private const val PREFS = "kashmir_voice_call"

    data class Config(
        val useEmulators: Boolean,
        val host: String,
        val authPort: Int,
        val firestorePort: Int,
        val storagePort: Int = 0,
        /** Keep a local recording of the call. */
        val recordAudio: Boolean = false,
    )

    fun save(context: Context, config: Config) {
        /**
         * apply writes to disk in the background, but later reads in the same process already see
         * the new values.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("useEmulators", config.useEmulators)
            .putString("emulatorHost", config.host)
            .putInt("authEmulatorPort", config.authPort)
            .putInt("firestoreEmulatorPort", config.firestorePort)
            .putInt("storageEmulatorPort", config.storagePort)
            .putBoolean("recordAudio", config.recordAudio)
            .apply()
    }

    fun load(context: Context): Config? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The useEmulators key marks a saved config. Any other key that is absent then falls back
        // to false, 0 or an empty host.
        if (!prefs.contains("useEmulators")) return null
        return Config(
            useEmulators = prefs.getBoolean("useEmulators", false),
            host = prefs.getString("emulatorHost", "") ?: "",
            authPort = prefs.getInt("authEmulatorPort", 0),
            firestorePort = prefs.getInt("firestoreEmulatorPort", 0),
            storagePort = prefs.getInt("storageEmulatorPort", 0),
            recordAudio = prefs.getBoolean("recordAudio", false),
        )
    }
}
