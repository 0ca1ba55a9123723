/*
 * Gathers a new IRC network's settings from the form, requires name, host and nick, and builds the
 * request body by hand as a JSONObject. Saving posts it through ApiClient.createNetwork on the IO
 * dispatcher inside lifecycleScope. Success closes the activity, and any exception is shown as a
 * toast.
 */
package dev.cringe.nachtirc.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dev.cringe.nachtirc.databinding.ActivityNetworkEditBinding
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Netz anlegen. Erzeugt die JSON-Daten manuell per [JSONObject].
 */
class NetworkEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNetworkEditBinding
    internal lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNetworkEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val tokens = TokenStore(this)
        // The client is given a lambda over TokenStore, not a token value read here.
        apiClient = ApiClient { tokens.token }

        binding.buttonSave.setOnClickListener { save() }
    }

    private fun save() {
        val name = binding.inputName.text?.toString().orEmpty().trim()
        val host = binding.inputHost.text?.toString().orEmpty().trim()
        val nick = binding.inputNick.text?.toString().orEmpty().trim()
        if (name.isBlank() || host.isBlank() || nick.isBlank()) {
            Toast.makeText(this, "Name, Server und Nick sind Pflicht", Toast.LENGTH_SHORT).show()
            return
        }
        // Blank or non-numeric input, for example "abc", falls back to 6697; toIntOrNull does not
        // trim, so " 6667" also yields 6697.
        val port = binding.inputPort.text?.toString()?.toIntOrNull() ?: 6697
        // Splits on commas, trims each entry and drops empty ones, so "#a, ,#b," becomes
        // ["#a","#b"].
        val autojoin = JSONArray(
            binding.inputAutojoin.text?.toString().orEmpty()
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() },
        )
        val body = JSONObject().apply {
            put("name", name)
            put("host", host)
            put("port", port)
            put("tls", binding.checkboxTls.isChecked)
            put("nick", nick)
            put("alt_nick", binding.inputAltNick.text?.toString().orEmpty())
            // user and realname default to the nick when left blank, while alt_nick and the SASL
            // fields are sent as empty strings.
            put("user", binding.inputUser.text?.toString().orEmpty().ifBlank { nick })
            put("realname", binding.inputRealname.text?.toString().orEmpty().ifBlank { nick })
            put("sasl_user", binding.inputSaslUser.text?.toString().orEmpty())
            put("sasl_password", binding.inputSaslPassword.text?.toString().orEmpty())
            put("autojoin", autojoin)
            put("perform", JSONArray())
            put("enabled", true)
        }

        // Disabled so a second tap cannot start another request while this one runs; the finally
        // block re-enables it on both success and failure.
        binding.buttonSave.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { apiClient.createNetwork(body) }
                finish()
            } catch (e: Exception) {
                Toast.makeText(this@NetworkEditActivity, e.message, Toast.LENGTH_SHORT).show()
            } finally {
                binding.buttonSave.isEnabled = true
            }
        }
    }
}
