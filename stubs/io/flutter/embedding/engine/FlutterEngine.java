// Stand-in for the Flutter engine (a host program, not rebuilt here): no Dart VM and no drawing;
// it holds the messenger its plugins talk through and the registry that attaches them.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context, dartExecutor);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger between the Dart side and the plugins. */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
