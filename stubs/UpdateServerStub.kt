// Stand-in for the update server: serves the files of a folder (by default stubs/updates, with
// manifest.json, the release notes and the APK) as UpdateClient and DownloadManager ask for them.
package dev.cringe.nachtirc.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File

class UpdateServerStub(var folder: File) : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@UpdateServerStub }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val name = request.requestUrl!!.encodedPath.removePrefix("/")
        val file = File(folder, name)
        if (name.isEmpty() || ".." in name || !file.isFile) return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(file.readBytes()))
    }
}
