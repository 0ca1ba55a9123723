package dev.cringe.nachtirc.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.databinding.ActivityLoginBinding
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var tokenStore: TokenStore
    private lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        tokenStore = TokenStore(this)
        // The lambda reads tokenStore on each call, so ApiClient sees any token saved later.
        apiClient = ApiClient { tokenStore.token }

        // Already have a token — go straight to main
        if (tokenStore.token != null) {
            goToMain()
            return
        }

        binding.buttonOauth.setOnClickListener { launchOAuth() }
        binding.buttonLogin.setOnClickListener { doPasswordLogin() }

        // Handle incoming nachtirc:// intent (OAuth redirect)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current, then handles a redirect that arrives while this activity is
        // already running.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri: Uri = intent?.data ?: return
        // A different scheme or host, or a missing code parameter, is ignored without any message.
        if (uri.scheme == "nachtirc" && uri.host == "auth") {
            val code = uri.getQueryParameter("code") ?: return
            exchangeMobileCode(code)
        }
    }

    private fun launchOAuth() {
        // The base URL comes from a system property and falls back to the literal default when the
        // property is unset.
        val authUrl = Uri.parse(System.getProperty("nachtirc.login.url", "https://login.example") + "/oauth/login?client=mobile")
        val customTabs = CustomTabsIntent.Builder().build()
        customTabs.launchUrl(this, authUrl)
    }

    private fun exchangeMobileCode(code: String) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val token = withContext(Dispatchers.IO) { apiClient.exchangeCode(code) }
                tokenStore.token = token
                goToMain()
            } catch (e: Exception) {
                // Every failure shows the same message, and finally re-enables the buttons either
                // way.
                showError(getString(R.string.login_failed))
            } finally {
                setLoading(false)
            }
        }
    }

    private fun doPasswordLogin() {
        val password = binding.inputPassword.text?.toString() ?: ""
        // Empty or whitespace-only input does nothing and shows no error.
        if (password.isBlank()) return
        setLoading(true)
        lifecycleScope.launch {
            try {
                val token = withContext(Dispatchers.IO) { apiClient.mobileLogin(password) }
                tokenStore.token = token
                goToMain()
            } catch (e: Exception) {
                showError(getString(R.string.login_failed))
            } finally {
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.buttonLogin.isEnabled = !loading
        binding.buttonOauth.isEnabled = !loading
    }

    private fun showError(msg: String) {
        binding.textError.text = msg
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish drops this screen so Back from MainActivity does not return to it.
        finish()
    }
}
