/*
 * Bridges Flutter to native Android work: a method-channel handler returns package version data,
 * starts an APK self-update after validating its arguments, and queues Russian text-to-speech.
 * Update state lives in the "ixravex_update" shared preferences. requestUpdate either stores a
 * pending request and opens the unknown-sources settings screen, or calls enqueueUpdate directly,
 * and onResume replays a stored request once install permission is granted. enqueueUpdate records
 * the DownloadManager id, file path and expected package and version for UpdateDownloadReceiver to
 * verify. The speech engine is created on first use, and text arriving before it initialises waits
 * in a single pending slot.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.speech.tts.TextToSpeech
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

/**
 * Hosts the Flutter engine and serves the "ru.ixravex.taxi/app" channel: app info, APK
 * self-update and spoken trip announcements.
 */
class MainActivity : FlutterActivity() {

    /**
     * The Dart side must open a MethodChannel with this exact name to reach the handler below.
     */
    private val channelName = "ru.ixravex.taxi/app"
    /**
     * UpdateDownloadReceiver reads the same file by its literal name, so renaming one side breaks
     * the download hand-off.
     */
    private val prefsName = "ixravex_update"
    private var speech: TextToSpeech? = null
    /**
     * Becomes true only after engine init succeeds and Russian is accepted by setLanguage.
     */
    private var speechReady = false
    /**
     * Holds at most one text; a second call before init replaces the first.
     */
    private var pendingSpeech: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Registered before Flutter can create platform views of the "ru.ixravex.taxi/vkmap" type.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "ru.ixravex.taxi/vkmap",
            VkMapPlatformViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAppInfo" -> result.success(appInfo())
                "downloadAndInstallApk" -> {
                    // Missing arguments become empty strings or 0, so the check below rejects them
                    // instead of throwing.
                    val url = (call.argument<String>("url") ?: "").trim()
                    val expectedPackage = (call.argument<String>("expectedPackage") ?: "").trim()
                    val expectedVersionCode = call.argument<Number>("expectedVersionCode")?.toLong() ?: 0L
                    val versionName = (call.argument<String>("versionName") ?: "").trim()
                    // Rejects non-HTTPS URLs, any package other than this app's, and version codes
                    // of zero or less; a missing expectedVersionCode arrives as 0 and fails here.
                    if (
                        !url.startsWith("https://") ||
                        expectedPackage != packageName ||
                        expectedVersionCode <= 0
                    ) {
                        result.error("INVALID_UPDATE", "Некорректные параметры обновления", null)
                        return@setMethodCallHandler
                    }
                    try {
                        // The status is "already_downloading", "permission_requested" or
                        // "started".
                        result.success(mapOf("status" to requestUpdate(url, expectedPackage, expectedVersionCode, versionName)))
                    } catch (exception: Exception) {
                        // Exceptions from DownloadManager or startActivity reach Dart as a channel
                        // error rather than crashing.
                        result.error("UPDATE_START_FAILED", exception.localizedMessage ?: "Не удалось запустить загрузку APK", null)
                    }
                }
                "announceTrip" -> {
                    // Null text becomes empty, which speakTrip ignores; success is returned
                    // without waiting for speech.
                    speakTrip(call.argument<String>("text").orEmpty())
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // requestUpdate stores a pending request only on API 26+ without permission, so nothing
        // waits here below API 26 or while permission is still missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !packageManager.canRequestPackageInstalls()) return
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val url = prefs.getString("pending_url", null)
        val expectedPackage = prefs.getString("pending_package", null)
        val expectedVersionCode = prefs.getLong("pending_version_code", 0L)
        val versionName = prefs.getString("pending_version_name", "").orEmpty()
        if (url.isNullOrBlank() || expectedPackage != packageName || expectedVersionCode <= 0) return
        // Keys are removed before enqueueing, so a later resume does not enqueue the same request
        // again.
        prefs.edit()
            .remove("pending_url")
            .remove("pending_package")
            .remove("pending_version_code")
            .remove("pending_version_name")
            .apply()
        enqueueUpdate(url, expectedPackage, expectedVersionCode, versionName)
    }

    override fun onDestroy() {
        // State is reset first; if the init callback fires afterwards it reads a null speech and
        // drops the pending text.
        pendingSpeech = null
        speechReady = false
        speech?.shutdown()
        speech = null
        super.onDestroy()
    }

    private fun speakTrip(text: String) {
        if (text.isBlank()) return

        if (speechReady) {
            val engine = speech ?: return
            // QUEUE_ADD plays announcements one after another instead of cutting off the current
            // one; nanoTime keeps each utterance id distinct.
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, "dzh-trip-${System.nanoTime()}")
            return
        }

        pendingSpeech = text
        // An engine is already initialising, and its callback will pick up pendingSpeech.
        if (speech != null) return
        // The callback reads the speech field, so it depends on the assignment finishing before
        // init completes; otherwise engine is null and the text is dropped.
        speech = TextToSpeech(this) { status ->
            val engine = speech
            if (status == TextToSpeech.SUCCESS && engine != null) {
                // setLanguage returns negative codes for missing data or unsupported languages,
                // and zero or more when the language is usable.
                speechReady = engine.setLanguage(Locale.forLanguageTag("ru-RU")) >= TextToSpeech.LANG_AVAILABLE
                val queued = pendingSpeech
                pendingSpeech = null
                // With speechReady now true, the recursive call speaks directly. If setup failed,
                // speech stays non-null and later texts stop at the pendingSpeech assignment.
                if (speechReady && queued != null) speakTrip(queued)
            } else {
                pendingSpeech = null
            }
        }
    }

    private fun appInfo(): Map<String, Any> {
        val info = packageManager.getPackageInfo(packageName, 0)
        // From API 28, longVersionCode also includes the major version bits; older devices only
        // have the int code.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        return mapOf(
            "packageName" to packageName,
            "versionName" to (info.versionName ?: ""),
            "versionCode" to versionCode,
            "sdkInt" to Build.VERSION.SDK_INT,
        )
    }

    private fun requestUpdate(
        url: String,
        expectedPackage: String,
        expectedVersionCode: Long,
        versionName: String,
    ): String {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val existingId = prefs.getLong("download_id", -1L)
        // DownloadManager is checked because the stored id is cleared only by the receiver; a
        // finished, failed or removed download lets a new one start.
        if (existingId > 0 && downloadStillActive(existingId)) return "already_downloading"
        // From API 26, installing APKs needs the per-app unknown-sources permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // Saved so onResume can continue the update once the user returns from the settings
            // screen.
            prefs.edit()
                .putString("pending_url", url)
                .putString("pending_package", expectedPackage)
                .putLong("pending_version_code", expectedVersionCode)
                .putString("pending_version_name", versionName)
                .apply()
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                )
            )
            return "permission_requested"
        }
        enqueueUpdate(url, expectedPackage, expectedVersionCode, versionName)
        return "started"
    }

    private fun downloadStillActive(downloadId: Long): Boolean {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            return status == DownloadManager.STATUS_PENDING ||
                status == DownloadManager.STATUS_PAUSED ||
                status == DownloadManager.STATUS_RUNNING
        }
    }

    private fun enqueueUpdate(
        url: String,
        expectedPackage: String,
        expectedVersionCode: Long,
        versionName: String,
    ) {
        // getExternalFilesDir can return null when shared storage is unavailable.
        val baseDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        // Naming by version code means a request for version 42 writes "vektor-update-42.apk".
        val fileName = "vektor-update-$expectedVersionCode.apk"
        val file = File(baseDirectory, fileName)
        // Removes a leftover file from an earlier attempt, so the recorded path refers to this
        // download.
        if (file.exists()) file.delete()
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Обновление Вектор")
            .setDescription(
                if (versionName.isBlank()) "Скачивание новой версии"
                else "Скачивание версии $versionName"
            )
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is what the receiver matches against completion broadcasts.
        val downloadId = manager.enqueue(request)
        // These keys are read and cleared by UpdateDownloadReceiver.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putLong("download_id", downloadId)
            .putString("download_path", file.absolutePath)
            .putString("expected_package", expectedPackage)
            .putLong("expected_version_code", expectedVersionCode)
            .apply()
    }
}
