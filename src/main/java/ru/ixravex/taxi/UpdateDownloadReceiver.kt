/*
 * Finishes the self-update that MainActivity enqueues. When a DownloadManager completion matches
 * the tracked id, it checks that the download succeeded, that the APK's package name and version
 * code match the request, and that its signer set equals the installed app's, then opens the
 * system installer. Every exit after the id match clears the tracking keys, so each tracked
 * download is handled once, and a mismatched file is deleted. Failures are reported to the user
 * through toasts.
 */
package ru.ixravex.taxi

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import java.io.File

class UpdateDownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val prefs = context.getSharedPreferences("ixravex_update", Context.MODE_PRIVATE)
        val trackedId = prefs.getLong("download_id", -1L)
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Ignores downloads this app is not tracking, including every broadcast when no id is
        // stored.
        if (trackedId <= 0 || completedId != trackedId) return

        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedId)
        // An empty cursor, meaning the download was removed, counts as a failure.
        val successful = manager.query(query).use { cursor ->
            cursor.moveToFirst() &&
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                DownloadManager.STATUS_SUCCESSFUL
        }
        if (!successful) {
            clear(prefs)
            Toast.makeText(
                context,
                "Не удалось скачать обновление Вектор",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        val path = prefs.getString("download_path", null)
        val expectedPackage = prefs.getString("expected_package", null)
        val expectedVersionCode = prefs.getLong("expected_version_code", 0L)
        // Incomplete tracking data is treated as nothing to install.
        if (path.isNullOrBlank() || expectedPackage.isNullOrBlank() || expectedVersionCode <= 0) {
            clear(prefs)
            return
        }
        val file = File(path)
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val packageManager = context.packageManager
        // Null when the file cannot be parsed as an APK, which the check below rejects.
        val archiveInfo = packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlag)
        val archiveVersionCode = when {
            archiveInfo == null -> 0L
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> archiveInfo.longVersionCode
            else -> @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
        }
        // A request for version 42 that delivers an APK with code 41 is rejected here.
        if (archiveInfo == null || archiveInfo.packageName != expectedPackage || archiveVersionCode != expectedVersionCode) {
            file.delete()
            clear(prefs)
            Toast.makeText(
                context,
                "Обновление отклонено: файл не соответствует версии Вектор",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        val installedInfo = packageManager.getPackageInfo(context.packageName, signatureFlag)
        val installedSigners = signers(installedInfo)
        val archiveSigners = signers(archiveInfo)
        // Two empty sets would compare equal, so the installed app must have at least one signer.
        if (installedSigners.isEmpty() || archiveSigners != installedSigners) {
            file.delete()
            clear(prefs)
            Toast.makeText(
                context,
                "APK подписан другим ключом. Обновите Вектор из источника установленной версии.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // A content URI from DownloadManager, which the installer can read through the grant flag
        // below.
        val contentUri = manager.getUriForDownloadedFile(completedId)
        if (contentUri == null) {
            clear(prefs)
            return
        }
        // Cleared before launch so a repeated broadcast for this id stops at the tracked-id check.
        clear(prefs)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            // NEW_TASK is required when starting an activity from a receiver's non-activity
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(installIntent)
        } catch (exception: Exception) {
            Toast.makeText(
                context,
                "Откройте скачанное обновление из уведомления Android",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Compares signers as a set of encoded signatures, so order does not matter; a missing signer
     * array yields an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return (signatures ?: emptyArray()).map { it.toCharsString() }.toSet()
    }

    /**
     * Removes only the tracking keys; the downloaded file is left in place.
     */
    private fun clear(prefs: SharedPreferences) {
        prefs.edit()
            .remove("download_id")
            .remove("download_path")
            .remove("expected_package")
            .remove("expected_version_code")
            .apply()
    }
}
