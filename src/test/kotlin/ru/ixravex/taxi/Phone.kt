/*
 * Test helpers that play the two ends MainActivity talks to. The Dart side is played by calls on
 * the app channel, answered into a Reply. The phone is played by Robolectric shadows for the
 * install right, the installed signer and DownloadManager finishing a download. startApp must come
 * first, since it resets the download counter before the activity is built. The other helpers read
 * the update preferences and the download queue that the activity writes.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

/** What the Dart side gets back from a call on the app channel. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    /**
     * The text stays "no reply" if the handler never answers.
     */
    private var text = "no reply"

    override fun success(result: Any?) {
        // value is set only on success, so it stays null after error or notImplemented; text keeps
        // the printable form used by AppStart and by assertions.
        value = result
        text = "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    override fun toString() = text
}

/** Plays the Dart side: calls [method] on ru.ixravex.taxi/app with [args]. */
fun MainActivity.call(method: String, args: Map<String, Any?> = emptyMap()) = Reply().also {
    // The messenger here calls the handler directly, so a handler that answers at once has filled
    // the Reply by the time call returns.
    flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("ru.ixravex.taxi/app", MethodCall(method, args), it)
}

/** Plays the engine asking for a view of the type ru.ixravex.taxi/vkmap. */
fun MainActivity.mapFactory() = flutterEngine!!.platformViewsController.registry.getFactory("ru.ixravex.taxi/vkmap")!!

/** The arguments of downloadAndInstallApk. */
fun update(url: String = "https://example.com/taxi.apk", pkg: String = "ru.ixravex.taxi", code: Any = 42) =
    mapOf("url" to url, "expectedPackage" to pkg, "expectedVersionCode" to code, "versionName" to "2.0")

/**
 * Launches MainActivity as Android does (create, start, resume). Robolectric numbers downloads
 * from 0, a phone from 1, as the app expects: the count is moved on by one first.
 */
fun startApp() = ShadowDownloadManager::class.java.getDeclaredField("queueCounter").run {
    // queueCounter is a private static field, so it is reset by reflection, with null as the
    // receiver.
    isAccessible = true
    setLong(null, 0L)
    // The returned controller is kept so that tests can pause and resume the activity later.
    Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun Context.updatePrefs() = getSharedPreferences("ixravex_update", Context.MODE_PRIVATE)

fun Context.allowInstalls() = shadowOf(packageManager).setCanRequestPackageInstalls(true)

/** The installed app's signer, which Robolectric leaves empty, is taken from [apk]. */
fun Context.installSignedLike(apk: String) {
    // The !! fails if the file cannot be read as an archive. The package info is changed in place,
    // so later PackageManager lookups return this signer.
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo =
        packageManager.getPackageArchiveInfo(apk, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
}

/**
 * Plays DownloadManager finishing the tracked download: [apk] lands at its destination, the
 * download gets [status] and ACTION_DOWNLOAD_COMPLETE is broadcast with its id.
 */
fun Context.completeDownload(status: Int, apk: String) {
    val id = updatePrefs().getLong("download_id", -1L)
    val request = shadowOf(shadowOf(getSystemService(DownloadManager::class.java)).getRequest(id))
    // The id must be one the activity tracked; the APK is copied over whatever already sits at the
    // destination.
    File(apk).copyTo(File(request.destination.path!!), overwrite = true)
    request.status = status
    broadcastDownloadComplete(id)
}

/** Broadcasts ACTION_DOWNLOAD_COMPLETE for [id] to the app, as DownloadManager does. */
fun Context.broadcastDownloadComplete(id: Long) {
    sendBroadcast(
        Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
    )
    // Idling the main looper delivers the broadcast to the receiver before this returns, so
    // callers can check its effects at once.
    shadowOf(Looper.getMainLooper()).idle()
}
