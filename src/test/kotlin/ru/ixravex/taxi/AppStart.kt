/*
 * Drives a scripted run of the app under Robolectric. Each line of the calls file is a name,
 * optionally followed by a JSON object of arguments. The line becomes an install grant, a finished
 * download, a map view or a channel call, and its outcome is printed as "name -> result". The view
 * id counter and whether the speech engine has been initialised carry over from line to line, so
 * the order of the file's lines matters.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The start (see README): launches MainActivity and plays the Dart side and the phone, one line
 * of the file named by -Dcalls at a time. -Dinstalled names the APK whose signer the app has.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val app = startApp()
        val activity = app.get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // -Dinstalled is optional; without it the installed app keeps the signer that Robolectric
        // leaves empty.
        System.getProperty("installed")?.let { activity.installSignedLike(it) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"))
        var speechStarted = false
        var viewId = 0
        File(System.getProperty("calls")).forEachLine { line ->
            val name = line.substringBefore(' ').trim()
            // A line with no space gets the empty object "{}", and a blank line gives the name "",
            // which is skipped; for example, complete {"status":16,"apk":"a.apk"} gives the name
            // complete and the args status and apk.
            val json = JSONObject(line.substringAfter(' ', "{}"))
            val args = json.keys().asSequence().associateWith { json.get(it) }
            when (name) {
                "" -> Unit
                "allowInstalls" -> {
                    val before = downloads.requestCount
                    activity.allowInstalls()
                    // A pause and a resume is what makes the activity enqueue a parked request, as
                    // MainActivityTest shows. Comparing the request count before and after tells
                    // whether anything was enqueued.
                    app.pause().resume()
                    if (downloads.requestCount == before) {
                        println("allowInstalls -> nothing enqueued")
                    } else {
                        val request = shadowOf(downloads.getRequest(activity.updatePrefs().getLong("download_id", -1L)))
                        println("allowInstalls -> enqueued ${request.uri} to ${request.destination}")
                    }
                }
                "complete" -> {
                    // Only what the receiver starts or shows is printed, not what came before.
                    shadowOf(activity.application).clearNextStartedActivities()
                    ShadowToast.reset()
                    activity.completeDownload(json.getInt("status"), json.getString("apk"))
                    val started = shadowOf(activity.application).nextStartedActivity
                    println(
                        if (started == null) "complete -> toast: ${ShadowToast.getTextOfLatestToast()}"
                        else "complete -> started ${started.action} ${started.dataString} ${started.type} flags=0x${Integer.toHexString(started.flags)}"
                    )
                }
                "vkmap" -> {
                    // viewId starts at 0 and rises by one for each map view.
                    val view = activity.mapFactory().create(activity, viewId++, args)
                    println("vkmap -> ${view.javaClass.simpleName} ${shadowOf(view.getView() as WebView).lastLoadedUrl}")
                }
                else -> {
                    println("$name -> ${activity.call(name, args)}")
                    // Only announceTrip needs the speech engine driven and its spoken text
                    // printed.
                    if (name != "announceTrip") return@forEachLine
                    val speech = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return@forEachLine
                    // onInit is played only for the first announcement of the run, because later
                    // announcements go to an engine that has already been initialised.
                    if (!speechStarted) shadowOf(speech).onInitListener.onInit(TextToSpeech.SUCCESS)
                    speechStarted = true
                    println("spoken: ${shadowOf(speech).spokenTextList}")
                }
            }
        }
    }
}
