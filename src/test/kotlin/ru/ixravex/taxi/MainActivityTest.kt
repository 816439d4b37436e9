/*
 * Checks MainActivity's answers on the method channel under Robolectric. Each test launches the
 * activity through startApp and plays the Dart side with call. It then reads the outcome from the
 * Reply, the DownloadManager shadow, the update preferences and the TextToSpeech shadow. The tests
 * pin down the update flow (validation, parking until installs are allowed, enqueueing once,
 * tracking a running download), the Russian speech queue and the VK map factory.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance of the class for every test, so each test launches its own
     * activity.
     */
    private val app = startApp()
    private val activity = app.get()
    private val prefs = activity.updatePrefs()
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /**
     * Only a success reply carries a map, so status fails with an exception on an error reply or
     * on no reply.
     */
    private fun status(reply: Reply) = (reply.value as Map<*, *>)["status"]

    @Test
    fun getAppInfoAnswersTheInstalledVersion() {
        assertEquals(
            mapOf("packageName" to "ru.ixravex.taxi", "versionName" to "1.0", "versionCode" to 1L, "sdkInt" to 35),
            activity.call("getAppInfo").value,
        )
    }

    @Test
    fun badUpdateRequestsAreRejectedBeforeAnythingIsStored() {
        activity.allowInstalls()
        // Each case breaks one rule: a plain http URL, another package, or a version code of 0.
        for (args in listOf(update(url = "http://example.com/taxi.apk"), update(pkg = "ru.other"), update(code = 0))) {
            // On a rejection the Reply's text reads "error INVALID_UPDATE: " followed by the
            // message.
            assertTrue("${activity.call("downloadAndInstallApk", args)}".startsWith("error INVALID_UPDATE"))
        }
        assertEquals(0, downloads.requestCount)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun withoutTheInstallRightTheRequestIsParkedAndSettingsOpen() {
        assertEquals("permission_requested", status(activity.call("downloadAndInstallApk", update())))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.ixravex.taxi", settings.dataString)
        assertEquals("https://example.com/taxi.apk", prefs.getString("pending_url", null))
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun aResumeWithTheInstallRightEnqueuesTheParkedRequestOnce() {
        activity.call("downloadAndInstallApk", update())
        // Resuming without the install right must leave the request parked.
        app.pause().resume()
        assertEquals(0, downloads.requestCount)
        activity.allowInstalls()
        // Two resumes with the right granted still enqueue only one download, and the parked url
        // is cleared.
        app.pause().resume().pause().resume()
        assertEquals(1, downloads.requestCount)
        assertFalse(prefs.contains("pending_url"))
        // The first enqueued download gets id 1.
        assertEquals(1L, prefs.getLong("download_id", -1L))
    }

    @Test
    fun withTheInstallRightTheDownloadStartsAndIsTrackedWhileItRuns() {
        activity.allowInstalls()
        assertEquals("started", status(activity.call("downloadAndInstallApk", update(code = 42L))))
        val request = shadowOf(downloads.getRequest(prefs.getLong("download_id", -1L)))
        assertEquals("https://example.com/taxi.apk", request.uri.toString())
        // The destination file name carries the expected version code, 42 here.
        assertTrue(request.destination.path!!.endsWith("/Download/vektor-update-42.apk"))
        assertEquals(request.destination.path, prefs.getString("download_path", null))

        // While the tracked download is running, a new request is refused; once it has failed, a
        // new one starts, so two requests are made in all.
        request.status = DownloadManager.STATUS_RUNNING
        assertEquals("already_downloading", status(activity.call("downloadAndInstallApk", update())))
        request.status = DownloadManager.STATUS_FAILED
        assertEquals("started", status(activity.call("downloadAndInstallApk", update())))
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun anAnnouncementWaitsForTheSpeechEngineAndIsSpokenInRussian() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"))
        // A blank text is ignored, and no speech engine is even created for it.
        activity.call("announceTrip", mapOf("text" to "  "))
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        activity.call("announceTrip", mapOf("text" to "Водитель в пути"))
        activity.call("announceTrip", mapOf("text" to "Машина подъехала"))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken before onInit. Of the two texts sent before it, only the later one is
        // spoken, and texts sent afterwards follow in QUEUE_ADD mode.
        assertEquals(emptyList<String>(), speech.spokenTextList)
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        activity.call("announceTrip", mapOf("text" to "Поездка завершена"))
        assertEquals(listOf("Машина подъехала", "Поездка завершена"), speech.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, speech.queueMode)
    }

    @Test
    fun withoutRussianTheQueuedAnnouncementIsDropped() {
        // No ru-RU availability is registered in this test, so the waiting text is dropped when
        // init succeeds.
        activity.call("announceTrip", mapOf("text" to "Машина подъехала"))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(emptyList<String>(), speech.spokenTextList)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // A method with no handler leaves the Reply at notImplemented.
        assertEquals("not implemented", activity.call("openMenu").toString())
    }

    @Test
    fun theRegisteredMapFactoryOpensVkMapsAtTheGivenPlace() {
        val factory = activity.mapFactory()
        val view = factory.create(activity, 1, mapOf("latitude" to 55.75, "longitude" to 37.62, "zoom" to 14))
        val webView = view.getView() as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://maps.vk.com/?ll=37.62,55.75&z=14", shadowOf(webView).lastLoadedUrl)
        view.dispose()
        assertTrue(shadowOf(webView).wasDestroyCalled())

        // With null creation args the map opens with no query.
        val plain = factory.create(activity, 2, null).getView() as WebView
        assertEquals("https://maps.vk.com/", shadowOf(plain).lastLoadedUrl)
    }
}
