/*
 * Shows one chat channel at a time, with live updates, and handles in-app app updates. onCreate
 * wires the views and starts three async paths. Loading networks fills the channel spinner, and
 * each selection fetches that channel's backlog and marks it read. WebSocket events are appended
 * only when they belong to the selected channel. For updates, checkForUpdate reveals an update
 * card, and the download button enqueues a DownloadManager job that a main-thread Handler polls
 * until it finishes or times out. The completion broadcast then calls installUpdate, which may
 * defer to onResume through installOnResume.
 */
package dev.cringe.nachtirc.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.databinding.ActivityMainBinding
import dev.cringe.nachtirc.model.ChatMessage
import dev.cringe.nachtirc.model.NetworkInfo
import dev.cringe.nachtirc.model.UpdateInfo
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.ApiException
import dev.cringe.nachtirc.net.TokenStore
import dev.cringe.nachtirc.net.UpdateClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var tokenStore: TokenStore
    private lateinit var apiClient: ApiClient
    private lateinit var adapter: MessageAdapter
    /**
     * Mirrors `choices` item for item, so spinner positions index straight into `choices`.
     * rebuildChoices always refills both together.
     */
    private lateinit var choiceAdapter: ArrayAdapter<ChannelChoice>

    /**
     * Replaced wholesale on every successful loadNetworks. It is the only source rebuildChoices
     * reads.
     */
    private var networks: List<NetworkInfo> = emptyList()
    private var choices: List<ChannelChoice> = emptyList()
    /**
     * The channel whose messages the adapter shows, null until the first selection.
     * sendCurrentInput and handleWsEvent do nothing while it is null, and selectChannel compares
     * against it to drop stale backlogs.
     */
    private var current: ChannelChoice? = null
    /**
     * Overwritten on every reconnect, and closed in onDestroy and logout.
     */
    private var webSocket: WebSocket? = null

    // --- In-app updates ---
    private val updateClient = UpdateClient()
    private var currentUpdateInfo: UpdateInfo? = null
    /**
     * DownloadManager id of the update download, or -1L when none is tracked. The receiver and the
     * poller act only while it holds a real id.
     */
    private var pendingUpdateDownloadId: Long = -1L
    // Start time of the current download; polling gives up after DOWNLOAD_TIMEOUT_MS.
    private var downloadStartedAtMs: Long = 0L
    // Set when installing had to wait for the unknown-sources setting; onResume installs once it is allowed.
    private var installOnResume = false

    /**
     * Bound to the main looper, so each poll runs on the UI thread and may touch binding directly.
     */
    private val downloadProgressHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending poll before a new one
     * is posted.
     */
    private val downloadProgressRunnable = object : Runnable {
        override fun run() {
            pollDownloadProgress()
        }
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // A missing extra defaults to -1L, so the first check stops that case from matching
            // when no download is pending. Polling is cancelled before installing so it cannot
            // report on a finished download.
            if (id != -1L && id == pendingUpdateDownloadId) {
                downloadProgressHandler.removeCallbacks(downloadProgressRunnable)
                hideDownloadProgress()
                installUpdate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        tokenStore = TokenStore(this)
        // Passes a lambda rather than a token value, so the client reads whatever TokenStore holds
        // when it invokes it.
        apiClient = ApiClient { tokenStore.token }

        adapter = MessageAdapter()
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this)
        binding.recyclerMessages.adapter = adapter

        // rebuildChoices calls clear and addAll on the adapter, which change this backing list in
        // place, so it has to be mutable.
        choiceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mutableListOf<ChannelChoice>())
        binding.spinnerChannel.adapter = choiceAdapter
        binding.spinnerChannel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The spinner also fires this after setSelection calls. getOrNull ignores any
                // position outside `choices`.
                choices.getOrNull(pos)?.let { selectChannel(it) }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        binding.buttonSend.setOnClickListener { sendCurrentInput() }

        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_add_network -> {
                    startActivity(Intent(this, NetworkEditActivity::class.java))
                    true
                }
                R.id.action_logout -> { logout(); true }
                else -> false
            }
        }

        binding.buttonUpdateDownload.setOnClickListener {
            currentUpdateInfo?.let { downloadUpdate(it) }
        }
        binding.buttonUpdateDismiss.setOnClickListener {
            binding.cardUpdateAvailable.visibility = View.GONE
        }

        // Registered here and unregistered in onDestroy. It is in place before any download can be
        // enqueued.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // All three start asynchronous work and return immediately, so their results arrive in no
        // fixed order.
        loadNetworks()
        connectWebSocket()
        checkForUpdate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Refreshes networks every time the activity comes back to the front, for example after
        // NetworkEditActivity, so added networks appear in the spinner.
        if (::apiClient.isInitialized) loadNetworks()
        // The flag is cleared before installing, so a later resume does not start the installer a
        // second time.
        if (installOnResume && packageManager.canRequestPackageInstalls()) {
            installOnResume = false
            installUpdate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown is needed here: pending polls would otherwise touch a destroyed view, and the
        // receiver registered in onCreate must be released.
        webSocket?.close(1000, "activity destroyed")
        downloadProgressHandler.removeCallbacks(downloadProgressRunnable)
        unregisterReceiver(downloadReceiver)
    }

    private fun loadNetworks() {
        lifecycleScope.launch {
            try {
                // Only the request runs on IO. lifecycleScope resumes on the main thread, so the
                // assignments and UI updates after it are safe for views.
                val arr = withContext(Dispatchers.IO) { apiClient.getNetworks() }
                networks = NetworkInfo.listFromJson(arr)
                rebuildChoices()
            } catch (e: ApiException) {
                // A 401 is treated as an expired session and sends the user to login. Every other
                // failure only shows its message.
                if (e.code == 401) logout() else Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun rebuildChoices() {
        val prev = current
        // One entry per channel, in network order. For example, networks A(#x, #y) and B(#z) give
        // [A/#x, A/#y, B/#z].
        choices = networks.flatMap { n -> n.channels.map { ch -> ChannelChoice(n.id, n.name, ch.name) } }
        choiceAdapter.clear()
        choiceAdapter.addAll(choices)
        choiceAdapter.notifyDataSetChanged()
        // Matches the previous pick by network id and channel name. When prev is null, nothing
        // matches and restore is -1.
        val restore = choices.indexOfFirst { it.networkId == prev?.networkId && it.channel == prev?.channel }
        // If the previous channel still exists, only the spinner position is restored. Otherwise
        // the first entry is selected explicitly. With no choices at all, `current` keeps its old
        // value.
        if (restore >= 0) binding.spinnerChannel.setSelection(restore)
        else if (choices.isNotEmpty()) { binding.spinnerChannel.setSelection(0); selectChannel(choices[0]) }
    }

    private fun selectChannel(choice: ChannelChoice) {
        // Set before the request, so the check after the await always compares against the most
        // recent pick.
        current = choice
        lifecycleScope.launch {
            try {
                val arr = withContext(Dispatchers.IO) {
                    apiClient.getBacklog(choice.networkId, choice.channel)
                }
                // Another channel was picked while this backlog loaded.
                if (current != choice) return@launch
                adapter.submit(ChatMessage.listFromJson(arr))
                binding.recyclerMessages.scrollToPosition(adapter.itemCount - 1)
                // Marks read only when there is something to mark, using the adapter's last
                // message id.
                if (adapter.itemCount > 0) {
                    withContext(Dispatchers.IO) {
                        apiClient.markRead(choice.networkId, choice.channel, adapter.lastId())
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendCurrentInput() {
        // With no channel selected, typed text stays in the field.
        val choice = current ?: return
        val text = binding.inputMessage.text?.toString().orEmpty()
        if (text.isBlank()) return
        // The field is cleared before the request is sent. If the send fails, a toast appears and
        // the text is not restored.
        binding.inputMessage.setText("")
        lifecycleScope.launch {
            try {
                // Uses the captured `choice`, so switching channels while sending still posts to
                // the channel the text was typed for.
                withContext(Dispatchers.IO) { apiClient.sendInput(choice.networkId, choice.channel, text) }
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun connectWebSocket() {
        // OkHttp calls WebSocketListener on its own threads, so both callbacks hop to the UI
        // thread before touching views or state.
        webSocket = apiClient.openWebSocket(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runOnUiThread { handleWsEvent(text) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Retries three seconds after each failure for as long as the activity is not
                // finishing. Each retry replaces `webSocket`. A normal close is not handled, so it
                // does not reconnect.
                runOnUiThread { binding.root.postDelayed({ if (!isFinishing) connectWebSocket() }, 3000) }
            }
        })
    }

    /**
     * Expects an envelope of kind, network_id and payload. A "message" event carries the message
     * as the payload, while a "status" event nests it under payload.message. All other kinds are
     * ignored. A missing network_id reads as 0.
     */
    private fun handleWsEvent(raw: String) {
        val evt = JSONObject(raw)
        val kind = evt.optString("kind")
        val networkId = evt.optInt("network_id")
        val payload = evt.optJSONObject("payload") ?: return
        val msgJson = if (kind == "status") payload.optJSONObject("message") ?: return else payload
        if (kind != "message" && kind != "status") return
        // The envelope's network_id overrides any network id in the message body.
        val msg = ChatMessage.fromJson(msgJson).copy(networkId = networkId)
        val cur = current ?: return
        // Events for other channels are dropped, not buffered. Their messages appear through the
        // backlog when that channel is selected.
        if (cur.networkId != msg.networkId || cur.channel != msg.channel) return
        adapter.append(msg)
        binding.recyclerMessages.scrollToPosition(adapter.itemCount - 1)
        lifecycleScope.launch {
            // Failures to mark read are swallowed silently.
            runCatching { withContext(Dispatchers.IO) { apiClient.markRead(msg.networkId, msg.channel, msg.id) } }
        }
    }

    private fun logout() {
        // finish removes this activity, so Back from LoginActivity does not return to a logged-out
        // chat screen.
        webSocket?.close(1000, "logout")
        tokenStore.clear()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun checkForUpdate() {
        // Read synchronously before the coroutine starts, then converted to Int for comparison
        // with UpdateInfo.versionCode.
        val installedVersionCode = PackageInfoCompat.getLongVersionCode(
            packageManager.getPackageInfo(packageName, 0)
        ).toInt()

        lifecycleScope.launch {
            // Any failure of the check, network or parsing, leaves the card hidden without a
            // message.
            val info = runCatching {
                withContext(Dispatchers.IO) { updateClient.checkForUpdate() }
            }.getOrNull() ?: return@launch

            // Only a strictly higher version shows the card. An equal or older version code is
            // ignored.
            if (info.versionCode > installedVersionCode) {
                currentUpdateInfo = info
                binding.textUpdateAvailable.text = getString(R.string.label_update_available, info.versionName)
                binding.cardUpdateAvailable.visibility = View.VISIBLE
                showChangelog(info)
            }
        }
    }

    private fun showChangelog(info: UpdateInfo) {
        // Prefer the full release notes file; if it's missing, blank or can't be
        // fetched, fall back to the changelog from the update info.
        val notesFile = info.releaseNotesFile
        if (notesFile.isNullOrBlank()) {
            setChangelogText(info.changelog)
            return
        }

        lifecycleScope.launch {
            val fullNotes = runCatching {
                withContext(Dispatchers.IO) { updateClient.fetchReleaseNotes(notesFile) }
            }.getOrNull()

            // For example, fetched notes of "  \n" trim to empty and fall back to info.changelog,
            // as does a failed fetch.
            val displayText = fullNotes?.trim()?.takeIf { it.isNotEmpty() } ?: info.changelog
            setChangelogText(displayText)
        }
    }

    private fun setChangelogText(text: String) {
        binding.textUpdateChangelog.text = text
        // Blank text hides the changelog view entirely rather than showing an empty block.
        binding.textUpdateChangelog.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    private fun downloadUpdate(info: UpdateInfo) {
        // Takes the last path segment, so "builds/app-42.apk" becomes "app-42.apk". installUpdate
        // derives the same name to find the file, so the two must stay in step.
        val fileName = info.apkFile.substringAfterLast('/')
        val request = DownloadManager.Request(Uri.parse(updateClient.downloadUrl(info.apkFile)))
            .setTitle(getString(R.string.button_update_download))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, null, fileName)
        val dm = getSystemService(DownloadManager::class.java)
        // Stored before polling starts, because both the receiver and pollDownloadProgress match
        // against it.
        pendingUpdateDownloadId = dm.enqueue(request)
        downloadStartedAtMs = System.currentTimeMillis()
        Toast.makeText(this, R.string.toast_update_download_started, Toast.LENGTH_SHORT).show()

        // Show the in-app progress UI right away and start polling the download.
        binding.buttonUpdateDownload.isEnabled = false
        binding.progressUpdateDownload.progress = 0
        binding.progressUpdateDownload.visibility = View.VISIBLE
        binding.textUpdateProgress.text = getString(R.string.label_update_progress_unknown)
        binding.textUpdateProgress.visibility = View.VISIBLE
        // Removing first ensures only one poll chain runs, even if a download was started before.
        downloadProgressHandler.removeCallbacks(downloadProgressRunnable)
        downloadProgressHandler.postDelayed(downloadProgressRunnable, DOWNLOAD_POLL_INTERVAL_MS)
    }

    /**
     * Each run reschedules itself at the end. It stops without rescheduling on no pending id,
     * timeout, a missing row, success or failure. At 500 ms intervals, the 300 000 ms limit allows
     * about 600 polls.
     */
    private fun pollDownloadProgress() {
        if (pendingUpdateDownloadId == -1L) return
        // Measured from the enqueue, not from the last progress, so a slow but advancing download
        // is still cancelled after the limit.
        if (System.currentTimeMillis() - downloadStartedAtMs > DOWNLOAD_TIMEOUT_MS) {
            getSystemService(DownloadManager::class.java).remove(pendingUpdateDownloadId)
            hideDownloadProgress()
            binding.buttonUpdateDownload.isEnabled = true
            pendingUpdateDownloadId = -1L
            Toast.makeText(this, R.string.toast_update_download_timeout, Toast.LENGTH_LONG).show()
            return
        }
        val dm = getSystemService(DownloadManager::class.java)
        dm.query(DownloadManager.Query().setFilterById(pendingUpdateDownloadId)).use { cursor ->
            if (!cursor.moveToFirst()) {
                hideDownloadProgress()
                binding.buttonUpdateDownload.isEnabled = true
                pendingUpdateDownloadId = -1L
                Toast.makeText(this, R.string.toast_update_download_failed, Toast.LENGTH_SHORT).show()
                return
            }
            when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Installation is triggered by the download-complete broadcast.
                    binding.progressUpdateDownload.progress = 100
                    return
                }
                DownloadManager.STATUS_FAILED -> {
                    hideDownloadProgress()
                    binding.buttonUpdateDownload.isEnabled = true
                    pendingUpdateDownloadId = -1L
                    Toast.makeText(this, R.string.toast_update_download_failed, Toast.LENGTH_SHORT).show()
                    return
                }
                else -> {
                    // Covers pending, running and paused downloads, which keep polling.
                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // DownloadManager reports a non-positive total until the size is known, so the
                    // bar stays indeterminate until then.
                    if (total > 0L) {
                        // Multiplying before dividing keeps Long precision. For example, 3 000 000
                        // of 12 000 000 bytes gives 300 000 000 / 12 000 000 = 25.
                        val percent = (100 * downloaded / total).toInt()
                        binding.progressUpdateDownload.isIndeterminate = false
                        binding.progressUpdateDownload.progress = percent
                        binding.textUpdateProgress.text = getString(
                            R.string.label_update_progress,
                            percent,
                            formatBytes(downloaded),
                            formatBytes(total),
                        )
                    } else {
                        binding.progressUpdateDownload.isIndeterminate = true
                        binding.textUpdateProgress.text = getString(R.string.label_update_progress_unknown)
                    }
                }
            }
        }
        downloadProgressHandler.postDelayed(downloadProgressRunnable, DOWNLOAD_POLL_INTERVAL_MS)
    }

    private fun hideDownloadProgress() {
        binding.progressUpdateDownload.visibility = View.GONE
        binding.textUpdateProgress.visibility = View.GONE
    }

    /**
     * Divides by 1 048 576 bytes per MB, so 5 242 880 becomes "5.0 MB". The default locale sets
     * the decimal separator.
     */
    private fun formatBytes(bytes: Long): String =
        "%.1f MB".format(bytes / 1_048_576.0)

    private fun installUpdate() {
        val info = currentUpdateInfo ?: return
        // Without the unknown-sources permission, this opens that setting for this package and
        // sets installOnResume, so onResume resumes the install once the user allows it.
        if (!packageManager.canRequestPackageInstalls()) {
            installOnResume = true
            binding.buttonUpdateDownload.isEnabled = true
            Toast.makeText(this, R.string.toast_update_install_sources_needed, Toast.LENGTH_LONG).show()
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            )
            return
        }
        val fileName = info.apkFile.substringAfterLast('/')
        val file = File(getExternalFilesDir(null), fileName)
        // The authority is built from the package name plus ".fileprovider" and must name this
        // app's FileProvider, whose paths must include the external files directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the package installer open the content URI. NEW_TASK runs the
            // installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(installIntent)
    }

    companion object {
        /**
         * Poll interval for download progress, 500 ms.
         */
        private const val DOWNLOAD_POLL_INTERVAL_MS = 500L
        /**
         * Download timeout of five minutes, counted from the enqueue.
         */
        private const val DOWNLOAD_TIMEOUT_MS = 300_000L
    }
}
