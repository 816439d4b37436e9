/*
 * Turns the creation arguments Flutter sends for each map view into a map and passes them, with
 * the shared messenger and the view id, to VkMapPlatformView.
 */
package ru.ixravex.taxi

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates VkMapPlatformView for the "ru.ixravex.taxi/vkmap" view type registered in
 * MainActivity.
 */
class VkMapPlatformViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Null or non-map arguments become an empty map; key and value types are not checked.
        @Suppress("UNCHECKED_CAST")
        val creationParams = args as? Map<String, Any> ?: emptyMap()
        return VkMapPlatformView(context, messenger, viewId, creationParams)
    }
}
