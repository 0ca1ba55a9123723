/*
 * Exercises LoginActivity's ways in: a stored token, a typed password, and browser sign-in, whose
 * redirect arrives either as the launching intent or as a new intent to a running screen. Each
 * success is judged by the screen finishing, MainActivity being started and TokenStore holding a
 * token. Failures must leave the screen open with an error and no token. signInPageRedirect
 * fetches the sign-in page without following redirects, so its Location can be replayed as the
 * browser's intent.
 */
package dev.cringe.nachtirc.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import dev.cringe.nachtirc.R
import dev.cringe.nachtirc.net.ApiClient
import dev.cringe.nachtirc.net.TokenStore
import dev.cringe.nachtirc.stubs.Stubs
import dev.cringe.nachtirc.waitFor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val stubs = Stubs.start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start and resume, so the screen is visible and
     * reacting.
     */
    private fun open(intent: Intent? = null): ActivityController<LoginActivity> =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup()

    private fun assertWentToMain(activity: LoginActivity) {
        // Login finishes on a network thread, so the screen only finishes some time after the
        // click.
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNotNull(TokenStore(app).token)
    }

    /** Follows the sign-in page's redirect as a browser would. */
    private fun signInPageRedirect(): Intent {
        // The OAuth button hands the sign-in page to a browser through an ACTION_VIEW intent,
        // which Robolectric records instead of starting.
        val started = shadowOf(open().get().apply { findViewById<View>(R.id.button_oauth).performClick() })
            .nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Redirects are not followed, so the Location header can be read; it points back into the
        // app, not to a page OkHttp could fetch.
        val page = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(started.data.toString()).build()).execute()
        // Browsers add the BROWSABLE category to links they open, and Android only matches such
        // intents to filters that declare it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(page.header("Location")))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest's filter takes the redirect to LoginActivity.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return intent
    }

    @Test
    fun opensLoginScreen() {
        val activity = open().get()
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_login).visibility)
    }

    @Test
    fun storedTokenGoesStraightToMain() {
        TokenStore(app).token = ApiClient { null }.mobileLogin(stubs.password)
        assertWentToMain(open().get())
    }

    @Test
    fun passwordLogin() {
        val activity = open().get()
        activity.findViewById<android.widget.EditText>(R.id.input_password).setText(stubs.password)
        activity.findViewById<View>(R.id.button_login).performClick()
        // Progress shows and the OAuth button is disabled straight away on the click, before any
        // answer arrives.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertFalse(activity.findViewById<View>(R.id.button_oauth).isEnabled)
        assertWentToMain(activity)
        // The stored token must be one the chat server actually issued.
        assertTrue(TokenStore(app).token in stubs.chat.tokens)
    }

    @Test
    fun wrongOrBlankPasswordStays() {
        val activity = open().get()
        val error = activity.findViewById<android.widget.TextView>(R.id.text_error)
        // With a blank password no request is made, so progress never appears.
        activity.findViewById<View>(R.id.button_login).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)

        activity.findViewById<android.widget.EditText>(R.id.input_password).setText("not-" + stubs.password)
        activity.findViewById<View>(R.id.button_login).performClick()
        waitFor { error.text.isNotEmpty() }
        assertEquals(app.getString(R.string.login_failed), error.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        assertTrue(activity.findViewById<View>(R.id.button_login).isEnabled)
        assertFalse(activity.isFinishing)
        assertNull(TokenStore(app).token)
    }

    @Test
    fun browserSignInReachesRunningScreen() {
        val redirect = signInPageRedirect()
        val controller = open()
        // newIntent delivers the redirect to the screen that is already running, as when the
        // browser returns to it.
        controller.newIntent(redirect)
        assertWentToMain(controller.get())
    }

    @Test
    fun browserSignInStartsScreen() {
        assertWentToMain(open(signInPageRedirect()).get())
    }

    @Test
    fun usedCodeFails() {
        val redirect = signInPageRedirect()
        // Exchanging the code here uses it up, so the screen's own exchange fails.
        ApiClient { null }.exchangeCode(redirect.data!!.getQueryParameter("code")!!)
        val activity = open(redirect).get()
        val error = activity.findViewById<android.widget.TextView>(R.id.text_error)
        waitFor { error.text.isNotEmpty() }
        assertEquals(app.getString(R.string.login_failed), error.text.toString())
        assertNull(TokenStore(app).token)
        // Running any pending main-thread work first makes sure a late finish would be seen.
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
    }
}
