package io.flutter.plugins

import com.calriria.map_base.MapBasePlugin
import com.garravel.plugin.LocatorPlugin

import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plugin list, registered with each engine.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(LocatorPlugin())
        flutterEngine.plugins.add(MapBasePlugin())
    }
}
