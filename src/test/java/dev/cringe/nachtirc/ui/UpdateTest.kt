/*
 * Runs MainActivity's update flow against the Stubs update server. On open the screen reads a
 * manifest and shows a card when a newer version is offered, with release notes or the short
 * changelog. It downloads the APK through DownloadManager while polling its progress, and on
 * completion either opens the unknown-sources setting or starts the installer through a
 * FileProvider URI. Failed, removed or overdue downloads re-enable the button with a toast. Tests
 * can point the server at a temporary folder with their own manifest; teardown restores the served
 * folder and destroys the screens.
 */
package dev.cringe.nachtirc.ui

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.TokenStore
import dev.cringe.nachtirc.stubs.Stubs
import dev.cringe.nachtirc.settle
import dev.cringe.nachtirc.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val stubs = Stubs.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder served by default, kept so teardown can put it back after serveManifest swaps it.
     */
    private val served = stubs.updates.folder
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    init {
        // The token is stored before any screen opens, so MainActivity starts signed in.
        TokenStore(app).token = ApiClient { null }.mobileLogin(stubs.password)
    }

    @After
    fun restore() {
        stubs.updates.folder = served
        controllers.forEach { it.pause().stop().destroy() }
    }

    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Serves a manifest whose latest has [versionCode] and [notes] as releaseNotesFile. */
    private fun serveManifest(versionCode: Int, notes: String) {
        // The manifest names a.apk and the notes file; versionName is "9." plus the code.
        File(folder.root, "manifest.json").writeText("""{"latest":{"versionCode":$versionCode,"versionName":"9.$versionCode",
            "apkFile":"a.apk","changelog":"Short changelog","releaseNotesFile":"$notes"}}""")
        stubs.updates.folder = folder.root
    }

    /** Opens the main screen and waits until it has asked the update server and settled. */
    private fun openAndCheck(): MainActivity {
        // Waiting for a request newer than this count, then a quiet spell, means the manifest and
        // any notes have been fetched.
        val asked = stubs.updates.server.requestCount
        val activity = open()
        waitFor { stubs.updates.server.requestCount > asked }
        settle { stubs.updates.server.requestCount }
        return activity
    }

    private fun MainActivity.startDownload(): Pair<DownloadManager, Long> {
        waitFor { findViewById<View>(R.id.cardUpdateAvailable).visibility == View.VISIBLE }
        findViewById<View>(R.id.buttonUpdateDownload).performClick()
        val dm = getSystemService(DownloadManager::class.java)
        // Download ids are scanned from 0 to 999, and the last one with a request is the newest;
        // last throws if none was queued.
        return dm to (0L..999L).last { shadowOf(dm).getRequest(it) != null }
    }

    @Test
    fun cardShowsNewerVersionWithNotes() {
        val activity = open()
        val card = activity.findViewById<View>(R.id.cardUpdateAvailable)
        // The card fills in after the manifest and the notes arrive, so the wait is on the notes'
        // text.
        waitFor { activity.text(R.id.textUpdateChangelog).startsWith("NachtIRC 1.1") }
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("Update available: 1.1", activity.text(R.id.textUpdateAvailable))
        // Release notes, trimmed, replace the manifest's short changelog.
        assertEquals(File(served, "RELEASE_NOTES.txt").readText().trim(), activity.text(R.id.textUpdateChangelog))
        activity.findViewById<View>(R.id.buttonUpdateDismiss).performClick()
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun changelogWithoutNotesAndNoCardForSameVersion() {
        serveManifest(2, "")
        // An empty releaseNotesFile falls back to the changelog.
        assertEquals("Short changelog", openAndCheck().text(R.id.textUpdateChangelog))
        serveManifest(2, "missing.txt")
        // A notes file the server does not have also falls back to the changelog.
        assertEquals("Short changelog", openAndCheck().text(R.id.textUpdateChangelog))
        serveManifest(1, "")
        // versionCode 1 gives no card, where 2 does.
        assertEquals(View.GONE, openAndCheck().findViewById<View>(R.id.cardUpdateAvailable).visibility)
    }

    @Test
    fun downloadShowsProgressAndInstalls() {
        val activity = open()
        val (dm, id) = activity.startDownload()
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(stubs.updates.server.url("/releases/nachtirc-1.1.apk").toString(), request.uri.toString())
        // While the download runs, the button is off and the progress text is the unknown-size
        // label.
        assertFalse(activity.findViewById<View>(R.id.buttonUpdateDownload).isEnabled)
        assertEquals(app.getString(R.string.label_update_progress_unknown), activity.text(R.id.textUpdateProgress))

        // The device's DownloadManager fetches the APK from the update server.
        val apk = URL(request.uri.toString()).readBytes()
        request.status = DownloadManager.STATUS_RUNNING
        // Making each APK byte count as one MB makes the text easy to predict: a 10-byte file
        // gives 10 MB in total, 5 MB done and "50% (5.0 MB of 10.0 MB)".
        request.totalSize = apk.size * 1_048_576L
        request.bytesSoFar = request.totalSize / 2
        waitFor { activity.findViewById<ProgressBar>(R.id.progressUpdateDownload).progress == 50 }
        assertEquals("50% (${"%.1f".format(apk.size / 2.0)} MB of ${"%.1f".format(apk.size.toDouble())} MB)",
            activity.text(R.id.textUpdateProgress))
        // The APK is written where the request said, so the install step finds it.
        File(request.destination.path!!).writeBytes(apk)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)

        app.sendBroadcast(done)
        waitFor { activity.findViewById<View>(R.id.progressUpdateDownload).visibility == View.GONE }
        // Install permission is not yet granted, so the screen asks for it by opening the
        // unknown-sources setting for the app's own package.
        assertEquals(app.getString(R.string.toast_update_install_sources_needed), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:dev.cringe.nachtirc", settings.dataString)
        // The button is usable again after completion.
        assertTrue(activity.findViewById<View>(R.id.buttonUpdateDownload).isEnabled)

        // The user allows installs in the settings and comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming after the grant retries the install.
        controllers[0].pause().resume()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content URI with read permission granted, not a file
        // path.
        assertEquals("content://dev.cringe.nachtirc.fileprovider/updates/nachtirc-1.1.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadFailsIsLostOrTimesOut() {
        val activity = open()
        val button = activity.findViewById<View>(R.id.buttonUpdateDownload)
        var (dm, id) = activity.startDownload()
        // A failed download re-enables the button, shows a toast and hides the progress text.
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_FAILED
        waitFor { button.isEnabled }
        assertEquals(app.getString(R.string.toast_update_download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textUpdateProgress).visibility)

        // Clearing toasts means the next check sees a new toast, not the last one.
        ShadowToast.reset()
        id = activity.startDownload().second
        // A download removed from DownloadManager counts as failed too.
        dm.remove(id)
        waitFor { button.isEnabled }
        assertEquals(app.getString(R.string.toast_update_download_failed), ShadowToast.getTextOfLatestToast())

        id = activity.startDownload().second
        // Jumping the looper's clock just past five minutes lets the timeout fire, which shows a
        // toast and removes the download.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1))
        assertTrue(button.isEnabled)
        assertEquals(app.getString(R.string.toast_update_download_timeout), ShadowToast.getTextOfLatestToast())
        assertEquals(0, dm.query(DownloadManager.Query().setFilterById(id)).count)
    }
}
