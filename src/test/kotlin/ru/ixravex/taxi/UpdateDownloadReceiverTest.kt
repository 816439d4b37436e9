/*
 * Checks what happens when the tracked update download finishes. Setup grants the install right,
 * gives the installed app the signer of a test APK and starts a download for version code 2; each
 * test then completes that download with a chosen status and file. A matching APK must open the
 * package installer. A failed download, a wrong version or a foreign signer must instead show a
 * Russian toast, start nothing and forget the download id, and a bad file must also be deleted.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each case completes a download that MainActivity started on the channel. */
@RunWith(RobolectricTestRunner::class)
class UpdateDownloadReceiverTest {
    private val activity = startApp().get()
    private val prefs = activity.updatePrefs()
    private val phone = shadowOf(activity.application)
    private lateinit var apk: File

    @Before
    fun startDownload() {
        activity.allowInstalls()
        activity.installSignedLike("src/test/apk/installed.apk")
        activity.call("downloadAndInstallApk", update(code = 2))
        // The path the activity stored for the download; later tests check through it whether the
        // file was deleted.
        apk = File(prefs.getString("download_path", null)!!)
    }

    private fun assertRejected(toast: String) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertNull(phone.nextStartedActivity)
        assertFalse(prefs.contains("download_id"))
    }

    @Test
    fun aMatchingApkOpensTheInstallerWithTheDownloadsContentUri() {
        activity.completeDownload(DownloadManager.STATUS_SUCCESSFUL, "src/test/apk/update-2.apk")
        val installer = phone.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The 1 at the end of the content URI is the id of the first download.
        assertEquals("content://downloads/all_downloads/1", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags)
        assertTrue(apk.exists())
        // A successful install clears every update preference.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun aFailedDownloadIsReported() {
        activity.completeDownload(DownloadManager.STATUS_FAILED, "src/test/apk/update-2.apk")
        assertRejected("Не удалось скачать обновление Вектор")
    }

    @Test
    fun anApkOfAnotherVersionIsDeletedAndRejected() {
        activity.completeDownload(DownloadManager.STATUS_SUCCESSFUL, "src/test/apk/update-3.apk")
        assertRejected("Обновление отклонено: файл не соответствует версии Вектор")
        assertFalse(apk.exists())
    }

    @Test
    fun anApkOfAnotherSignerIsDeletedAndRejected() {
        activity.completeDownload(DownloadManager.STATUS_SUCCESSFUL, "src/test/apk/foreign-2.apk")
        assertRejected("APK подписан другим ключом. Обновите Вектор из источника установленной версии.")
        assertFalse(apk.exists())
    }

    @Test
    fun aBroadcastForAnotherDownloadChangesNothing() {
        // Id 7 is not the tracked download, so the stored id 1 remains and nothing is shown.
        activity.broadcastDownloadComplete(7L)
        assertNull(ShadowToast.getLatestToast())
        assertNull(phone.nextStartedActivity)
        assertEquals(1L, prefs.getLong("download_id", -1L))
    }
}
