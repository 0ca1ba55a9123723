package dev.cringe.nachtirc.net

import dev.cringe.nachtirc.model.UpdateInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Downloads the update manifest from the update server and exposes helpers for
 * fetching release notes and building download URLs.
 */
class UpdateClient(private val baseUrl: String = DEFAULT_UPDATE_SERVER_URL) {

    companion object {
        val DEFAULT_UPDATE_SERVER_URL: String = System.getProperty("nachtirc.update.url", "https://updates.example")
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches manifest.json and returns the [UpdateInfo] from the "latest" key.
     * Returns null if the response is unsuccessful or has no body.
     */
    fun checkForUpdate(): UpdateInfo? {
        val request = Request.Builder()
            .url(resolveUrl("manifest.json"))
            .get()
            .build()
        // This is a blocking call and must run off the main thread. Network failures throw
        // IOException rather than returning null.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val manifest = JSONObject(body)
            // Invalid JSON or a missing "latest" object throws JSONException instead of returning
            // null.
            val latest = manifest.getJSONObject("latest")
            return UpdateInfo(
                versionCode = latest.optInt("versionCode"),
                versionName = latest.optString("versionName"),
                apkFile = latest.optString("apkFile"),
                sha256 = latest.optString("sha256"),
                changelog = latest.optString("changelog"),
                publishedAt = latest.optString("publishedAt"),
                releaseNotesFile = latest.optString("releaseNotesFile", "").ifBlank { null },
            )
        }
    }

    /**
     * Fetches the release notes file at [releaseNotesFile] relative to the
     * update server root, and returns its raw text content.  Returns null if the
     * response is unsuccessful.
     */
    fun fetchReleaseNotes(releaseNotesFile: String): String? {
        val request = Request.Builder()
            .url(resolveUrl(releaseNotesFile))
            .get()
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    /** Returns the absolute download URL for the APK with the given [apkFile] name. */
    fun downloadUrl(apkFile: String): String = resolveUrl(apkFile)

    private fun resolveUrl(relativePath: String): String {
        val base = baseUrl.trimEnd('/')
        return "$base/$relativePath"
    }
}
