/*
 * Holds the metadata for one APK release; releaseNotesFile is optional and defaults to null.
 */
package dev.cringe.nachtirc.model

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkFile: String,
    val sha256: String,
    val changelog: String,
    val publishedAt: String,
    val releaseNotesFile: String? = null,
)
