/*
 * Robolectric tests of sign-up, sign-in and sign-out that drive the real activities over HTTP
 * against the backend that AppTestBase starts. Each test reaches a screen by clicking, then
 * follows the recorded intent with nextStarted and open, because Robolectric records started
 * activities instead of showing them. Outcomes are read from the session preferences, the drawer
 * header texts, the form's field errors and error label, and SDK lines captured by ShadowLog.
 * Accounts a test needs in advance are registered directly through ApiProvider, bypassing the
 * forms.
 */
package app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.api.model.Token
import app.api.model.User
import app.data.network.request.AuthRequest
import app.network.api.ApiProvider
import app.storage.SessionStore
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.LoginActivity
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.RegistrationActivity
import java.util.UUID

/** Sign up, sign in, sign out, the sign-in routing and the offline error state. */
class AccountTest : AppTestBase() {

    /**
     * This is the same singleton the app uses, and AppTestBase nulls it before each test so no
     * session carries over.
     */
    private val session get() = SessionStore.getInstance(RuntimeEnvironment.getApplication())

    /**
     * A fresh random address on each call, so registrations from different tests do not collide.
     */
    private fun newEmail() = "u${UUID.randomUUID()}@example.com"

    /** An account on the backend, made through the app's own API client. */
    private fun account(email: String = newEmail()) =
        runBlocking { ApiProvider.provideApi().register(AuthRequest(email, "secret1")) }.data!!

    /**
     * The drawer header holds the sign-in and log-out entries and the account texts.
     */
    private fun header(main: Activity) = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    /**
     * Fills both fields and clicks submit; any server result arrives asynchronously and is waited
     * for by the caller.
     */
    private fun submit(activity: Activity, email: String, password: String) {
        activity.findViewById<TextView>(R.id.email).text = email
        activity.findViewById<TextView>(R.id.password).text = password
        activity.findViewById<View>(R.id.btn).performClick()
    }

    /** Submits and waits for the form's error label; returns its text once the progress bar hides. */
    private fun submitError(activity: Activity, email: String, password: String): String {
        submit(activity, email, password)
        val error = activity.findViewById<TextView>(R.id.error)
        // Waits on the label rather than on the bar, then checks that the bar ended INVISIBLE, as
        // the ERROR branch sets it.
        waitFor("the error label") { error.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        return error.text.toString()
    }

    /**
     * Full sign-up path from the main screen, checking the saved session, the next screen and the
     * analytics events.
     */
    @Test
    fun signUpSavesTheSessionLogsEventsAndOpensMain() {
        // Reaches sign-up the way a user would: header sign-in, then the sign-up link on the login
        // screen.
        val main = startMain()
        header(main).findViewById<View>(R.id.navSignin).performClick()
        val login = open(nextStarted(main))
        login.findViewById<View>(R.id.toSignup).performClick()
        val signUp = open(nextStarted(login))
        // Debug logging makes both SDKs write each tracked event to the log, which ShadowLog
        // captures; clearing it first drops earlier lines.
        AppsFlyerLib.getInstance().setDebugLog(true)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        ShadowLog.clear()
        val email = newEmail()
        submit(signUp, email, "secret1")
        assertEquals(MainActivity::class.java.name, nextStarted(signUp).component!!.className)
        val prefs = session.mCtx.getSharedPreferences(session.prefsName, Context.MODE_PRIVATE)
        assertEquals(email, prefs.getString(session.emailKey, null))
        assertNotNull(prefs.getString(session.tokenKey, null))
        // The default of true makes this fail when the key is missing, so a stored false is
        // required.
        assertFalse(prefs.getBoolean(session.isTrialKey, true))
        // The Facebook and AppsFlyer SDKs log each event in debug mode; AppsFlyer logs from its own thread.
        waitFor("the sign-up events") {
            val logs = ShadowLog.getLogs().joinToString("\n") { it.msg }
            // Both names must appear, one per SDK, before the wait ends.
            logs.contains("fb_mobile_complete_registration") && logs.contains("sendTrackingWithEvent: af_complete_registration")
        }
    }

    /**
     * Signs in with an account registered beforehand and checks the drawer of the main screen that
     * follows.
     */
    @Test
    fun signInSavesTheSessionAndMainShowsTheAccount() {
        val email = account().email!!
        val main = startMain()
        header(main).findViewById<View>(R.id.navSignin).performClick()
        val login = open(nextStarted(main))
        submit(login, email, "secret1")
        val signedIn = open(nextStarted(login))
        assertTrue(session.isLoggedIn())
        // The new main screen's header lists the email, the subscription state, the plan link and
        // log-out, in that order.
        assertEquals(listOf(email, "No subscription", "Choose a plan", "Log out"), screenTexts(header(signedIn)))
    }

    /**
     * Starts signed in, logs out from the drawer, and expects the session cleared and the main
     * screen restarted.
     */
    @Test
    fun signOutClearsTheSessionAndMainShowsSignIn() {
        // A real backend user is stored first, so the main screen opens signed in.
        session.saveUser(account())
        val main = startMain()
        header(main).findViewById<View>(R.id.navLogout).performClick()
        assertFalse(session.isLoggedIn())
        // Log-out finishes this main screen; the fresh one is then read through nextStarted.
        assertTrue(main.isFinishing)
        val restarted = open(nextStarted(main))
        assertEquals(listOf("Sign in to see your account and subscription", "Sign in"), screenTexts(header(restarted)))
    }

    /**
     * Rejected input must show field errors without sending a request or leaving the screen.
     */
    @Test
    fun fieldChecksSetTheFieldErrorsAndSendNothing() {
        // Both forms apply the same checks, so one table drives both.
        for (form in listOf(RegistrationActivity::class.java, LoginActivity::class.java)) {
            val activity = Robolectric.buildActivity(form).setup().get()
            // email, password, email rejected, password rejected
            for ((email, password, badEmail, badPassword) in listOf(
                listOf("", "secret1", true, false), listOf("not-an-email", "12345", true, true),
                listOf("a@example.com", "", false, true), listOf("a@example.com", "12345", false, true))) {
                // The casts are needed because each table row mixes String and Boolean values.
                submit(activity, email as String, password as String)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                // For example, the row not-an-email with 12345 expects errors on both layouts. One
                // activity serves every row, which works because a passing check clears its
                // field's old error.
                assertEquals("$form $email", badEmail, activity.findViewById<TextInputLayout>(R.id.emailLayout).error != null)
                assertEquals("$form $password", badPassword, activity.findViewById<TextInputLayout>(R.id.passwordLayout).error != null)
                // No progress bar and no started activity show that nothing was sent.
                assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
                assertNull(shadowOf(activity).nextStartedActivity)
            }
        }
    }

    /**
     * Server-side failures on both forms, then a successful retry on the same activities.
     */
    @Test
    fun takenEmailAndWrongPasswordShowTheirErrorsAndARetryOpensMainOnce() {
        val email = account().email!!
        val signUp = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        // Registering an address that already exists ends in the generic text, not the 401 one.
        assertEquals("Server error, please try again", submitError(signUp, email, "secret1"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Wrong email or password", submitError(login, email, "wrong-password"))
        // Neither failure may leave a token behind.
        assertFalse(session.isLoggedIn())
        // The sign-up retry uses a new address; the login retry uses the right password.
        for ((form, retryEmail) in listOf(signUp to newEmail(), login to email)) {
            submit(form, retryEmail, "secret1")
            assertEquals(MainActivity::class.java.name, nextStarted(form).component!!.className)
            // A second start here would mean the failed attempt's observer had also reacted to the
            // success.
            assertNull(shadowOf(form).nextStartedActivity)
        }
    }

    /**
     * Checks the sign-up screen's back, close and sign-in link behaviour.
     */
    @Test
    fun signUpLinksCloseAndBack() {
        val signUp = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        // Back is expected to leave the sign-up screen open.
        signUp.onBackPressed()
        assertFalse(signUp.isFinishing)
        signUp.findViewById<View>(R.id.close).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(signUp).component!!.className)
        // A fresh screen is used for the link check, because close has already moved on from the
        // first one.
        val again = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        again.findViewById<View>(R.id.toSignin).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(again).component!!.className)
    }

    /**
     * With need_login_auth on, both the start and the connect button route to sign-in.
     */
    @Test
    fun needLoginAuthOpensSignInAtStartAndAtConnect() {
        // need_login_auth is a quoted string here, which AppConfigStore hands back as a String.
        remoteConfigTemplate(mapOf("app_config" to """{"need_update_app": false, "app_version_code": 24, "need_login_auth": "true", "rate_enabled": false}"""))
        val login = startApp()
        assertTrue(login is LoginActivity)
        login.findViewById<View>(R.id.close).performClick()
        val main = open(nextStarted(login))
        main.findViewById<View>(R.id.btn_connection).performClick()
        // After close, pressing connect on the main screen also starts sign-in.
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
    }

    /**
     * A session whose token the backend does not know is expected to be dropped once the main
     * screen requests the country list.
     */
    @Test
    fun unknownTokenOnTheCountryListClearsTheSessionAndOpensSignIn() {
        // The token was never issued, so the first authorized request is rejected.
        session.saveUser(User("gone@example.com", 99, null, null, Token("made-up-token"), null, false, null))
        val main = startMain()
        assertEquals(LoginActivity::class.java.name, nextStarted(main).component!!.className)
        assertFalse(session.isLoggedIn())
    }

    /**
     * The sign-in request fails before it is sent when there is no active network.
     */
    @Test
    fun offlineSignInEndsInItsErrorState() {
        val main = startMain()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // With no active network, ConnectivityInterceptor throws NoConnectivityException before
        // the call goes out.
        shadowOf(connectivity as android.net.ConnectivityManager).setActiveNetworkInfo(null)
        header(main).findViewById<View>(R.id.navSignin).performClick()
        val login = open(nextStarted(main))
        // The offline failure has no error code, so it falls to the generic text.
        assertEquals("Server error, please try again", submitError(login, "a@example.com", "secret1"))
    }
}
