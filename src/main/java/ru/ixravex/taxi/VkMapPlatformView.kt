/*
 * Builds the map platform view: the constructor loads a URL made from the creation params into a
 * WebView with JavaScript on, getView hands that WebView to the engine, and dispose destroys it,
 * so the view cannot be used after dispose.
 */
package ru.ixravex.taxi

import android.content.Context
import android.view.View
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

/**
 * The map inside the Flutter screen: a WebView with VK's web map, centred on the creation params
 * "latitude" and "longitude" at "zoom" where they are given.
 */
class VkMapPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<String, Any>,
) : PlatformView {

    private val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        loadUrl(mapUrl(creationParams))
    }

    override fun getView(): View = webView

    override fun dispose() {
        webView.destroy()
    }

    /** The map takes its centre as "ll=longitude,latitude" and its zoom as "z". */
    private fun mapUrl(params: Map<String, Any>): String {
        val latitude = params["latitude"] as? Number
        val longitude = params["longitude"] as? Number
        // Latitude and longitude go in only as a pair, and a missing or non-number value drops its
        // part; for example, latitude 55.75, longitude 37.62 and zoom 14 give ll=37.62,55.75&z=14.
        val query = listOfNotNull(
            if (latitude != null && longitude != null) "ll=$longitude,$latitude" else null,
            (params["zoom"] as? Number)?.let { "z=$it" },
        ).joinToString("&")
        return if (query.isEmpty()) "https://maps.vk.com/" else "https://maps.vk.com/?$query"
    }
}
