// Stand-in for the Flutter Android embedding's platform views, which Maven Central does not serve:
// the engine that would embed these views in the Dart UI can't run here.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

/**
 * No codec is applied here: create receives args as they were passed, whereas Flutter first
 * decodes them with createArgsCodec.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

/** Keeps each factory under its view type; the engine asks it for a view of that type. */
class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun getFactory(viewTypeId: String): PlatformViewFactory? = factories[viewTypeId]
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
