package com.lorvitro.kashmir

import com.lorvitro.kashmir.network.KashmirNetworkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's screens are drawn by Flutter; this hosts them and registers the native plugin. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(KashmirNetworkPlugin())
    }
}
