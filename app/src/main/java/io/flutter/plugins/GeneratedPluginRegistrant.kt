package io.flutter.plugins

import com.zalvifen.taximeter.TaximeterPlugin
import io.flutter.plugin.common.PluginRegistry

/**
 * Registers the plugins that ship with the app on the host's registry.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: PluginRegistry) {
        TaximeterPlugin.registerWith(registry.registrarFor("com.zalvifen.taximeter.TaximeterPlugin"))
    }
}
