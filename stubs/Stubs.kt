// Starts the stand-ins in stubs/ on 127.0.0.1 and points the app's settings (Java system
// properties) at them; installs the AndroidKeyStore stand-in. Used by the start and the tests.
package dev.cringe.nachtirc.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

object Stubs {
    val password: String = System.getProperty("nachtirc.stub.password", "nacht-pass")
    val chat = ChatApiStub(password)
    val updates = UpdateServerStub(File(System.getProperty("nachtirc.stub.updates", "stubs/updates")))

    init {
        AndroidKeyStoreStub.install()
        val loopback = InetAddress.getByName("127.0.0.1")
        // A port of its own choosing, so that the socket may be bound again when the stand-in restarts.
        chat.server.start(loopback, ServerSocket(0).use { it.localPort })
        updates.server.start(loopback, 0)
        val chatUrl = chat.server.url("/").toString().trimEnd('/')
        System.setProperty("nachtirc.api.url", chatUrl)
        System.setProperty("nachtirc.login.url", chatUrl)
        System.setProperty("nachtirc.update.url", updates.server.url("/").toString())
    }

    /** Starts everything once; later calls return the running stand-ins. */
    fun start() = this
}
